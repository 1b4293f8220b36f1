/*
 * Sends the app's requests to the chat server and turns its answers into JSON. connection() builds
 * each HttpURLConnection from the base address in the SERVER system property plus a path, adding a
 * bearer token when one is held. request() adds an optional JSON body and upload() streams a file,
 * and both then hand the connection to answer(). answer() reads at most MAX_ANSWER bytes, throws
 * Failure for any status of 400 or more, and disconnects in every case. copy() is the size-capped
 * stream copy used for both the upload and the answer body.
 */
package com.brimelia.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The chat server's HTTP client. The server's address is the system property `brimelia.server`. */
final class Api {
  static final String SERVER = "brimelia.server";
  /**
   * Cap on an answer body: 1024 × 1024 = 1,048,576 bytes; copy() throws once a body passes it.
   */
  private static final long MAX_ANSWER = 1024L * 1024L;

  /**
   * Null for calls made before sign-in, such as registration; connection() then sends no
   * Authorization header.
   */
  final String token;

  Api(String token) {
    this.token = token;
  }

  /** A 4xx or 5xx answer: the HTTP status, with the server's `error` text as the message. */
  static final class Failure extends IOException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  String url(String path) {
    return System.getProperty(SERVER, "http://localhost:8080") + path;
  }

  Map<String, String> headers() {
    // The same Authorization header connection() sets, as a map for code that opens media URLs
    // without going through this class.
    return Map.of("Authorization", "Bearer " + token);
  }

  HttpURLConnection connection(String path, String method) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
    connection.setRequestMethod(method);
    // Only the connect timeout is fixed here; each caller sets its own read timeout: 30 s for JSON
    // requests and 60 s for uploads.
    connection.setConnectTimeout(15_000);
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection;
  }

  JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
    HttpURLConnection connection = connection(path, method);
    connection.setReadTimeout(30_000);
    if (body != null) {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
    }
    return answer(connection);
  }

  JSONObject upload(File file, String mime) throws IOException, JSONException {
    HttpURLConnection connection = connection("/api/media", "POST");
    connection.setReadTimeout(60_000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", mime);
    // Streams the file with a declared Content-Length instead of buffering it. A streamed body
    // cannot be resent, which is why answer() must catch HttpRetryException.
    connection.setFixedLengthStreamingMode(file.length());
    try (InputStream input = new FileInputStream(file);
         OutputStream output = connection.getOutputStream()) {
      // The file's own length is the limit, so the copy fails if the file grows after its length
      // was declared, instead of sending more bytes than announced.
      copy(input, output, file.length());
    }
    return answer(connection);
  }

  /** Copies `in` to `out`, failing once more than `limit` bytes have come. */
  static void copy(InputStream in, OutputStream out, long limit) throws IOException {
    byte[] buffer = new byte[16 * 1024];
    long total = 0;
    // The total is checked before each write, so exactly `limit` bytes pass and no byte past it is
    // written. With a limit of 40,000 and a 40,001-byte input, the read that brings the total to
    // 40,001 throws before its chunk is written.
    for (int read; (read = in.read(buffer)) != -1; ) {
      total += read;
      if (total > limit) throw new IOException("The file is larger than the limit.");
      out.write(buffer, 0, read);
    }
  }

  private JSONObject answer(HttpURLConnection connection) throws IOException, JSONException {
    try {
      int status;
      InputStream stream;
      try {
        status = connection.getResponseCode();
        // Bodies of 4xx and 5xx answers come only from the error stream, which may be null; the
        // null check below covers that.
        stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      } catch (HttpRetryException streamed) {
        // A streamed upload answered with a status, such as 401, that the JDK would retry.
        status = streamed.responseCode();
        stream = null;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (stream != null) {
        try (InputStream input = stream) {
          copy(input, bytes, MAX_ANSWER);
        }
      }
      String text = bytes.toString(StandardCharsets.UTF_8.name()).trim();
      if (status >= 400) {
        String message = "The server could not complete the request (" + status + ").";
        try {
          // Uses the JSON body's `error` text when there is one. A non-JSON body, or one without
          // `error`, keeps the general text, such as "The server could not complete the request
          // (502)."
          message = new JSONObject(text).optString("error", message);
        } catch (JSONException notJson) {
          // Keeps the general message.
        }
        throw new Failure(status, message);
      }
      // An empty or whitespace-only success body becomes an empty object; a non-empty body that is
      // not JSON throws JSONException.
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } finally {
      // Runs on success, on Failure and on any read error, so no connection is left open.
      connection.disconnect();
    }
  }
}
