package com.brimelia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for Brimelia's chat server, which can't be had here: a small working replacement
 * that keeps accounts, chats, messages and media in memory and speaks the JSON API that the app
 * calls, on the JDK's HTTP server. Run it with a port as its argument (default 8080).
 */
public final class ChatServer {
  private static final int PAGE = 50;
  private static final int MAX_MEDIA = 30 * 1024 * 1024;
  private static final int MAX_JSON = 1024 * 1024;

  private final HttpServer http;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> handles = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Chat> chats = new LinkedHashMap<>();
  private final Map<String, Media> media = new HashMap<>();
  private long activity;

  private static final class User {
    String id;
    String name;
    String handle;
    String salt;
    String password;
  }

  private static final class Session {
    User user;
    String device = "";
    final List<HttpExchange> streams = new ArrayList<>();
  }

  private static final class Chat {
    String id;
    User[] members;
    long activity;
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, Long> delivered = new HashMap<>();
    final Map<String, Long> seen = new HashMap<>();
    final Map<String, JSONObject> nonces = new HashMap<>();
  }

  private static final class Media {
    String uploader;
    String type;
    byte[] bytes;
    final Set<String> chats = new HashSet<>();
  }

  /** A refusal the app can show: a 4xx status and its sentence. */
  private static final class Refused extends Exception {
    final int status;

    Refused(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private ChatServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/api/", this::handle);
  }

  public static ChatServer start(int port) throws IOException {
    ChatServer server = new ChatServer(port);
    server.http.start();
    return server;
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** The device token that the session signed in with `token` registered last, or "". */
  public synchronized String device(String token) {
    Session session = sessions.get(token);
    return session == null ? "" : session.device;
  }

  public void stop() {
    http.stop(0);
    ((ExecutorService) http.getExecutor()).shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Stand-in chat server on http://localhost:" + server.port());
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    String message;
    try {
      route(exchange);
      return;
    } catch (Refused refused) {
      status = refused.status;
      message = refused.getMessage();
    } catch (JSONException invalid) {
      status = 400;
      message = "The request was not valid.";
    }
    reply(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
  }

  private void route(HttpExchange exchange) throws IOException, JSONException, Refused {
    String method = exchange.getRequestMethod();
    String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
    String route = method + " " + path[0];
    if (route.equals("POST register")) reply(exchange, register(json(exchange)));
    else if (route.equals("POST login")) reply(exchange, login(json(exchange)));
    else if (route.equals("GET events")) listen(exchange, session(exchange));
    else if (route.equals("DELETE session")) reply(exchange, endSession(exchange));
    else if (route.equals("POST device")) {
      Session session = session(exchange);
      String device = json(exchange).optString("token");
      synchronized (this) { session.device = device; }
      reply(exchange, new JSONObject());
    } else if (route.equals("POST media") && path.length == 1) reply(exchange, upload(exchange));
    else if (route.equals("GET media") && path.length == 2) download(exchange, path[1]);
    else if (path[0].equals("threads")) reply(exchange, threads(exchange, method, path));
    else throw new Refused(404, "Not found.");
  }

  private JSONObject threads(HttpExchange exchange, String method, String[] path)
      throws IOException, JSONException, Refused {
    User me = session(exchange).user;
    if (path.length == 1) {
      if (method.equals("GET")) return inbox(me);
      if (method.equals("POST")) return open(me, json(exchange).optString("handle"));
    } else if (path.length == 3) {
      String action = method + " " + path[2];
      if (action.equals("GET messages")) return page(me, path[1], exchange.getRequestURI().getQuery());
      if (action.equals("POST messages")) return post(me, path[1], json(exchange));
      if (action.equals("POST receipt")) return receipt(me, path[1], json(exchange));
      if (action.equals("POST settle")) return settle(me, path[1], json(exchange));
    }
    throw new Refused(404, "Not found.");
  }

  private synchronized JSONObject register(JSONObject request) throws Refused, JSONException {
    String name = request.optString("name").trim();
    String handle = request.optString("handle").trim();
    String password = request.optString("password");
    if (name.isEmpty()) throw new Refused(400, "Enter your name.");
    if (!handle.matches("\\w{1,24}")) {
      throw new Refused(400, "A handle uses only letters, digits and underscores.");
    }
    if (handles.containsKey(handle.toLowerCase())) throw new Refused(409, "That handle is taken.");
    if (password.length() < 10) throw new Refused(400, "Passwords need at least 10 characters.");
    User user = new User();
    user.id = "u" + (users.size() + 1);
    user.name = name;
    user.handle = handle;
    user.salt = token();
    user.password = hash(user.salt, password);
    users.put(user.id, user);
    handles.put(handle.toLowerCase(), user);
    return signIn(user);
  }

  private synchronized JSONObject login(JSONObject request) throws Refused, JSONException {
    User user = handles.get(request.optString("handle").trim().toLowerCase());
    if (user == null || !user.password.equals(hash(user.salt, request.optString("password")))) {
      throw new Refused(401, "That handle and password don’t match.");
    }
    return signIn(user);
  }

  private JSONObject signIn(User user) throws JSONException {
    Session session = new Session();
    session.user = user;
    String token = token();
    sessions.put(token, session);
    return new JSONObject().put("id", user.id).put("name", user.name)
        .put("handle", user.handle).put("token", token);
  }

  private JSONObject endSession(HttpExchange exchange) throws IOException, Refused, JSONException {
    Session session = session(exchange);
    json(exchange);
    List<HttpExchange> streams;
    synchronized (this) {
      sessions.values().remove(session);
      session.device = "";
      streams = new ArrayList<>(session.streams);
    }
    for (HttpExchange stream : streams) stream.close();
    return new JSONObject();
  }

  private synchronized Session session(HttpExchange exchange) throws Refused {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    Session session = header == null || !header.startsWith("Bearer ") ? null
        : sessions.get(header.substring("Bearer ".length()));
    if (session == null) throw new Refused(401, "Your session has ended. Sign in again.");
    return session;
  }

  private synchronized JSONObject inbox(User me) throws JSONException {
    List<Chat> mine = new ArrayList<>();
    for (Chat chat : chats.values()) if (member(chat, me)) mine.add(chat);
    mine.sort((first, second) -> Long.compare(second.activity, first.activity));
    JSONArray threads = new JSONArray();
    for (Chat chat : mine) {
      JSONObject item = summary(chat, me);
      if (!chat.messages.isEmpty()) {
        JSONObject last = chat.messages.get(chat.messages.size() - 1);
        Object body = last.opt("body");
        item.put("kind", last.get("kind")).put("sender", last.get("sender"))
            .put("created", last.get("created"))
            .put("body", body instanceof JSONObject bill ? bill.get("title") : body);
        mark(chat, me, last.getLong("seq"), false);
      }
      long seen = chat.seen.getOrDefault(me.id, 0L);
      int unread = 0;
      for (JSONObject message : chat.messages) {
        if (!message.getString("sender").equals(me.id) && message.getLong("seq") > seen) unread++;
      }
      threads.put(item.put("unread", unread));
    }
    return new JSONObject().put("threads", threads);
  }

  private static User other(Chat chat, User me) {
    return chat.members[0] == me ? chat.members[1] : chat.members[0];
  }

  private JSONObject summary(Chat chat, User me) throws JSONException {
    User other = other(chat, me);
    return new JSONObject().put("id", chat.id).put("name", other.name).put("handle", other.handle);
  }

  private synchronized JSONObject open(User me, String wanted) throws Refused, JSONException {
    String handle = wanted.trim();
    if (handle.startsWith("@")) handle = handle.substring(1);
    User other = handles.get(handle.toLowerCase());
    if (other == null) throw new Refused(404, "No one has the handle @" + handle + ".");
    if (other == me) throw new Refused(400, "Start a chat with someone else.");
    for (Chat chat : chats.values()) {
      if (member(chat, me) && member(chat, other)) return summary(chat, me);
    }
    Chat chat = new Chat();
    chat.id = "t" + (chats.size() + 1);
    chat.members = new User[]{me, other};
    chat.activity = ++activity;
    chats.put(chat.id, chat);
    return summary(chat, me);
  }

  private Chat chat(User me, String id) throws Refused {
    Chat chat = chats.get(id);
    if (chat == null || !member(chat, me)) throw new Refused(404, "That chat was not found.");
    return chat;
  }

  private static boolean member(Chat chat, User user) {
    return chat.members[0] == user || chat.members[1] == user;
  }

  private synchronized JSONObject page(User me, String id, String query) throws Refused, JSONException {
    Chat chat = chat(me, id);
    long before = Long.MAX_VALUE;
    if (query != null && query.startsWith("before=")) {
      try {
        before = Long.parseLong(query.substring("before=".length()));
      } catch (NumberFormatException invalid) {
        throw new Refused(400, "The request was not valid.");
      }
    }
    int end = 0;
    while (end < chat.messages.size() && chat.messages.get(end).getLong("seq") < before) end++;
    int start = Math.max(0, end - PAGE);
    JSONArray messages = new JSONArray();
    for (JSONObject message : chat.messages.subList(start, end)) messages.put(message);
    if (end > start) mark(chat, me, chat.messages.get(end - 1).getLong("seq"), false);
    User other = other(chat, me);
    JSONObject peer = new JSONObject().put("delivered", chat.delivered.getOrDefault(other.id, 0L))
        .put("seen", chat.seen.getOrDefault(other.id, 0L));
    return new JSONObject().put("messages", messages).put("more", start > 0).put("peer", peer);
  }

  private synchronized JSONObject post(User me, String id, JSONObject request) throws Refused, JSONException {
    Chat chat = chat(me, id);
    String nonce = me.id + " " + request.optString("nonce");
    if (chat.nonces.containsKey(nonce)) return chat.nonces.get(nonce);
    String kind = request.optString("kind");
    JSONObject message = new JSONObject().put("seq", chat.messages.size() + 1L)
        .put("sender", me.id).put("kind", kind).put("created", System.currentTimeMillis())
        .put("settled", false);
    switch (kind) {
      case "text", "sticker" -> {
        String body = request.optString("body").trim();
        if (body.isEmpty() || body.length() > 4000) throw new Refused(400, "Write a message first.");
        message.put("body", body);
      }
      case "bill" -> message.put("body", bill(request.optJSONObject("body")));
      case "image", "video", "voice" -> {
        String upload = request.optString("upload");
        Media item = media.get(upload);
        String type = kind.equals("voice") ? "audio/" : kind + "/";
        if (item == null || !item.uploader.equals(me.id) || !item.type.startsWith(type)) {
          throw new Refused(400, "Upload the file before sending it.");
        }
        item.chats.add(chat.id);
        message.put("upload", upload);
      }
      default -> throw new Refused(400, "That kind of message is not supported.");
    }
    if (!request.optString("nonce").isEmpty()) chat.nonces.put(nonce, message);
    chat.messages.add(message);
    chat.activity = ++activity;
    changed(chat);
    return message;
  }

  private static JSONObject bill(JSONObject body) throws Refused, JSONException {
    String title = body == null ? "" : body.optString("title").trim();
    long total = body == null ? 0 : body.optLong("total");
    Currency currency;
    try {
      currency = Currency.getInstance(body == null ? "" : body.optString("currency"));
    } catch (IllegalArgumentException unknown) {
      throw new Refused(400, "Choose a currency.");
    }
    if (title.isEmpty() || total < 2 || total > 100_000_000L) {
      throw new Refused(400, "Enter a title and a valid amount.");
    }
    return new JSONObject().put("title", title).put("total", total)
        .put("currency", currency.getCurrencyCode()).put("share", total - total / 2);
  }

  private synchronized JSONObject receipt(User me, String id, JSONObject request) throws Refused, JSONException {
    Chat chat = chat(me, id);
    mark(chat, me, Math.min(request.optLong("seq"), chat.messages.size()),
        request.optBoolean("seen"));
    return new JSONObject();
  }

  /** Raises my delivered mark, and seen mark too when `seen`; marks never go down. */
  private void mark(Chat chat, User me, long seq, boolean seen) {
    boolean raised = false;
    if (seq > chat.delivered.getOrDefault(me.id, 0L)) {
      chat.delivered.put(me.id, seq);
      raised = true;
    }
    if (seen && seq > chat.seen.getOrDefault(me.id, 0L)) {
      chat.seen.put(me.id, seq);
      raised = true;
    }
    if (raised) changed(chat);
  }

  private synchronized JSONObject settle(User me, String id, JSONObject request) throws Refused, JSONException {
    Chat chat = chat(me, id);
    long seq = request.optLong("seq");
    JSONObject message = seq >= 1 && seq <= chat.messages.size() ? chat.messages.get((int) seq - 1) : null;
    if (message == null || !"bill".equals(message.opt("kind")) || !me.id.equals(message.opt("sender"))) {
      throw new Refused(403, "Only the person who shared a bill can settle it.");
    }
    message.put("settled", true);
    changed(chat);
    return message;
  }

  private JSONObject upload(HttpExchange exchange) throws IOException, Refused, JSONException {
    User me = session(exchange).user;
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || type.isBlank()) throw new Refused(400, "The file has no type.");
    Media item = new Media();
    item.uploader = me.id;
    item.type = type;
    item.bytes = body(exchange, MAX_MEDIA, "Files can be up to 30 MB.");
    String id = token();
    synchronized (this) { media.put(id, item); }
    return new JSONObject().put("id", id);
  }

  private void download(HttpExchange exchange, String id) throws IOException, Refused {
    User me = session(exchange).user;
    Media item;
    synchronized (this) {
      item = media.get(id);
      boolean allowed = item != null && item.uploader.equals(me.id);
      if (item != null) {
        for (String chatId : item.chats) allowed |= member(chats.get(chatId), me);
      }
      if (!allowed) throw new Refused(404, "That file was not found.");
    }
    exchange.getResponseHeaders().set("Content-Type", item.type);
    exchange.sendResponseHeaders(200, item.bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(item.bytes);
    }
  }

  private void listen(HttpExchange exchange, Session session) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.getResponseHeaders().set("Cache-Control", "no-cache");
    exchange.sendResponseHeaders(200, 0);
    synchronized (exchange) {
      exchange.getResponseBody().write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
      exchange.getResponseBody().flush();
    }
    synchronized (this) { session.streams.add(exchange); }
  }

  /** Writes a `data:` line to each open stream of the chat's two members. */
  private void changed(Chat chat) {
    byte[] event = ("data: " + chat.id + "\n\n").getBytes(StandardCharsets.UTF_8);
    for (Session session : sessions.values()) {
      if (!member(chat, session.user)) continue;
      for (HttpExchange stream : new ArrayList<>(session.streams)) {
        try {
          synchronized (stream) {
            stream.getResponseBody().write(event);
            stream.getResponseBody().flush();
          }
        } catch (IOException gone) {
          session.streams.remove(stream);
          stream.close();
        }
      }
    }
  }

  private static JSONObject json(HttpExchange exchange) throws IOException, Refused, JSONException {
    byte[] body = body(exchange, MAX_JSON, "The request is too large.");
    return body.length == 0 ? new JSONObject()
        : new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  private static byte[] body(HttpExchange exchange, int limit, String tooLarge)
      throws IOException, Refused {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream input = exchange.getRequestBody()) {
      byte[] buffer = new byte[16 * 1024];
      for (int read; (read = input.read(buffer)) != -1; ) {
        if (bytes.size() + read > limit) throw new Refused(413, tooLarge);
        bytes.write(buffer, 0, read);
      }
    }
    return bytes.toByteArray();
  }

  private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
    reply(exchange, 200, body.toString());
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private String token() {
    byte[] bytes = new byte[18];
    random.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private static String hash(String salt, String password) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(
          digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException missing) {
      throw new IllegalStateException(missing);
    }
  }
}
