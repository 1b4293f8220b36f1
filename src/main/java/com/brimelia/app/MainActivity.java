/*
 * Builds every screen of a one-to-one messaging client in code: a sign-in or registration form, a
 * searchable inbox of threads, and a chat view with text, stickers, photos, videos, voice notes
 * and bill splits. Server calls go through `work`, which runs each request on one background
 * thread and posts the result or error back to the main thread. Most async results check that
 * `chat` or the session token is unchanged and drop themselves otherwise. While the activity is
 * started, a daemon thread reads a server event stream and a 30-second timer also polls. Both call
 * `refresh`, which reloads the inbox and the open chat. Snapshot strings skip rebuilding views
 * when nothing changed.
 */
package com.brimelia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request codes that route results back through `onActivityResult` and
   * `onRequestPermissionsResult`; they only need to differ from each other.
   */
  private static final int PICK_MEDIA = 210;
  private static final int RECORD_AUDIO = 211;
  private static final int NOTIFICATIONS = 212;
  /**
   * Byte limit of 30 MiB (31,457,280 bytes), passed to `Api.copy` both when staging an upload and
   * when downloading a photo.
   */
  private static final long MAX_MEDIA = 30L * 1024L * 1024L;
  /**
   * Palette as ARGB ints with full alpha; the screens use only these constants plus a few literal
   * shades.
   */
  private static final int BG = 0xFF12121B;
  private static final int PANEL = 0xFF1E1D2A;
  private static final int CARD = 0xFF272537;
  private static final int INK = 0xFFF7F4FF;
  private static final int SOFT = 0xFFBDB7D0;
  private static final int LIME = 0xFFC8FF83;
  private static final int LILAC = 0xFFCABAFF;
  private static final int DARK = 0xFF191825;
  /**
   * Avatar fills, chosen by `avatar` from the handle's hash, so a given handle gets the same color
   * every time.
   */
  private static final int[] AVATARS = {0xFFE6A5CA, 0xFFBFB0FF, 0xFFAEE7CF, 0xFFF9BFA5, 0xFFB3D8FB};

  /**
   * Id of the chat on screen, or empty when no chat is open or the activity is stopped. It is
   * written only by `updateActiveThread`; `static volatile` makes the latest value visible to
   * readers on any thread.
   */
  static volatile String activeThread = "";

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so requests run strictly in submission order and a slow request delays
   * those queued behind it; `onDestroy` shuts it down.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Loaded messages keyed by their `seq`, kept ascending so `firstKey` is the oldest and `lastKey`
   * the newest. A page that overlaps earlier pages just replaces entries with equal keys.
   */
  private final TreeMap<Long, JSONObject> history = new TreeMap<>();
  /**
   * Held in a field because `removeCallbacks` matches by identity; a fresh method reference each
   * time could not be cancelled.
   */
  private final Runnable sync = this::refresh;
  /**
   * Reschedules itself every 30 seconds and stops on its own once the activity is stopped or
   * signed out; `disconnect` also removes it.
   */
  private final Runnable recurring = new Runnable() {
    @Override public void run() {
      if (!foreground || session == null) return;
      refresh();
      registerDevice();
      main.postDelayed(this, 30_000);
    }
  };

  /**
   * Signed-in account (`id`, `token`, `name`, `handle` are read from it), or null when signed out.
   * Most screens and `api()` assume it is non-null.
   */
  private JSONObject session;
  /**
   * Thread shown in the chat view, or null on the inbox and auth screens. Async callbacks compare
   * it by reference to discard results meant for a chat the user has left.
   */
  private JSONObject chat;
  private JSONArray inbox = new JSONArray();
  private LinearLayout root;
  private LinearLayout rows;
  private LinearLayout messages;
  private ScrollView scroll;
  private EditText compose;
  private EditText search;
  private TextView status;
  /**
   * True between `onStart` and `onStop`; gates the timer, receipts and the first inbox load of a
   * new inbox screen.
   */
  private boolean foreground;
  /**
   * Set in `onDestroy`; `work` checks it so no callback touches views after the activity is gone.
   */
  private boolean ended;
  /**
   * With `loading`, at most one message fetch runs at a time; a plain refresh asked for meanwhile
   * sets `refreshAgain` and runs once the current fetch finishes.
   */
  private boolean loading;
  private boolean refreshAgain;
  /**
   * Whether the server reported older messages; shows the "Load earlier messages" button.
   */
  private boolean more;
  /**
   * At most one outgoing message at a time; `send` and `sendMedia` refuse while it is set, and
   * `showChat` clears it.
   */
  private boolean sending;
  /**
   * Smallest `seq` in `history`, used as the `before` cursor when paging back.
   */
  private long oldest;
  /**
   * Highest `seq` already acknowledged with a receipt, so the same position is not posted twice.
   */
  private long receiptSent;
  /**
   * Peer's delivered and seen positions as message sequence numbers; own messages at or below them
   * get the matching status label.
   */
  private long delivered;
  private long seen;
  /**
   * Thread id captured when the picker opens, so a picked file is sent only if that same chat is
   * still open.
   */
  private String pickerThread;
  /**
   * Thread id from a launching intent, opened after the next inbox load. It can be null because
   * `getStringExtra` returns null when the extra is absent.
   */
  private String pendingThread = "";
  private MediaRecorder recorder;
  private AlertDialog recordingDialog;
  private File recording;
  /**
   * Last rendered inbox and message state as strings; an equal new snapshot skips the rebuild.
   */
  private String inboxSnapshot = "";
  private String messageSnapshot = "";
  /**
   * Nonce kept for the text in `nonceText`, so resending unchanged text reuses it.
   */
  private String draftNonce = "";
  private String nonceText = "";
  /**
   * `registeredDevice` is the push token last accepted by the server; `lastDevice` is the most
   * recent token fetched, sent when signing out.
   */
  private String registeredDevice = "";
  private String lastDevice = "";
  private boolean registeringDevice;
  /**
   * Open event stream connection, published so `disconnect` on the main thread can close it.
   */
  private volatile HttpURLConnection stream;
  /**
   * Incremented by every `disconnect`; a listener thread or posted task that captured an older
   * value stops acting.
   */
  private volatile int connectionGeneration;

  /**
   * Shows the auth form when no stored session loads, otherwise the inbox; the live connection
   * starts later, in `onStart`.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setNavigationBarColor(BG);
    // Draws edge to edge on Android 11 and later; `canvas` adds the system bar and keyboard
    // padding back.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    PushService.createChannel(this);
    // A thread id in the intent is opened once `refreshInbox` finds it in the thread list.
    pendingThread = getIntent().getStringExtra("thread");
    session = SessionStore.load(this);
    if (session == null) showAuth(false);
    else showInbox();
  }

  /**
   * Reuses the running activity for a new launch; `setIntent` keeps `getIntent` current, and the
   * inbox reload then opens the requested thread.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    pendingThread = intent.getStringExtra("thread");
    if (session != null) refreshInbox();
  }

  /**
   * `foreground` must be true before `online`, because the timer and receipts check it.
   */
  @Override protected void onStart() {
    super.onStart();
    foreground = true;
    updateActiveThread();
    if (session != null) online();
  }

  /**
   * Clears `foreground` first so callbacks arriving during teardown see it. Dismissing the
   * recording dialog fires its dismiss listener, which discards any recording in progress.
   */
  @Override protected void onStop() {
    foreground = false;
    updateActiveThread();
    disconnect();
    if (recordingDialog != null) recordingDialog.dismiss();
    super.onStop();
  }

  /**
   * `ended` is set before `shutdownNow` so results already posted to the main thread are dropped
   * instead of touching views.
   */
  @Override protected void onDestroy() {
    ended = true;
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * Back from a chat returns to the inbox; only the inbox and auth screens leave the activity.
   */
  @Override public void onBackPressed() {
    if (chat != null) showInbox();
    else super.onBackPressed();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, `dp(48)` gives 132.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable rounded(int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  private GradientDrawable gradient(int first, int second, int radius) {
    GradientDrawable shape = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[]{first, second});
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  private void pad(View view, int left, int top, int right, int bottom) {
    view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout line() {
    LinearLayout layout = new LinearLayout(this);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  private TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    return view;
  }

  private TextView button(String label, int fill, int color, Runnable action) {
    TextView view = text(label, 14, color, true);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(48));
    pad(view, 12, 8, 12, 8);
    view.setBackground(rounded(fill, 17));
    view.setOnClickListener(ignored -> action.run());
    view.setFocusable(true);
    return view;
  }

  private TextView icon(String label, String description, int fill, int color, Runnable action) {
    TextView view = button(label, fill, color, action);
    view.setTextSize(20);
    view.setContentDescription(description);
    pad(view, 0, 0, 0, 0);
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
    return view;
  }

  /**
   * Adds a 1-pixel-wide blank view of the given dp height as vertical spacing; `space` below is
   * the horizontal counterpart.
   */
  private void gap(LinearLayout layout, int height) {
    layout.addView(new View(this), 1, dp(height));
  }

  private void space(LinearLayout layout, int width) {
    layout.addView(new View(this), dp(width), 1);
  }

  /**
   * Zero width with weight 1 makes the view take whatever width is left in the row.
   */
  private void weight(LinearLayout layout, View view) {
    layout.addView(view, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
  }

  /**
   * Replaces the whole content view with a fresh root, so every screen switch discards the
   * previous view tree and rebuilds it.
   */
  private void canvas() {
    root = column();
    root.setBackgroundColor(BG);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Applies system bar and cutout insets as padding. The bottom uses the larger of the nav bar
      // and the keyboard, so the compose row sits above an open keyboard.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        // Example: nav bar 48 px and keyboard 820 px give bottom padding 820; with the keyboard
        // hidden the IME inset is 0, so 48.
        view.setPadding(bars.left, bars.top, bars.right,
            Math.max(bars.bottom, keyboard.bottom));
        // Returning CONSUMED keeps children from applying the same insets again.
        return WindowInsets.CONSUMED;
      });
    } else {
      root.setFitsSystemWindows(true);
    }
    setContentView(root);
    // The new root has not received insets yet, so a fresh dispatch is requested.
    root.requestApplyInsets();
  }

  private EditText input(String hint, int type, int limit) {
    EditText field = new EditText(this);
    field.setTextColor(INK);
    field.setHintTextColor(SOFT);
    field.setHint(hint);
    field.setContentDescription(hint);
    field.setTextSize(16);
    field.setInputType(type);
    // The length limit applies to typing and pasting alike; the server is sent at most this many
    // characters from the field.
    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    field.setMinHeight(dp(50));
    field.setBackground(rounded(CARD, 16));
    pad(field, 14, 8, 14, 8);
    return field;
  }

  private ImageView brand(int size) {
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.brand);
    mark.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
    return mark;
  }

  /**
   * `create` switches between registration and sign-in. The name field is added only for
   * registration but is always sent, empty when hidden.
   */
  private void showAuth(boolean create) {
    chat = null;
    updateActiveThread();
    canvas();
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    root.addView(scroller, MATCH_PARENT, MATCH_PARENT);
    LinearLayout body = column();
    body.setGravity(Gravity.CENTER_VERTICAL);
    pad(body, 26, 24, 26, 24);
    scroller.addView(body);

    LinearLayout hero = column();
    hero.setBackground(gradient(0xFF352950, 0xFF211D33, 28));
    pad(hero, 22, 22, 22, 24);
    hero.addView(brand(51));
    gap(hero, 18);
    hero.addView(text("Brimelia", 17, LIME, true));
    gap(hero, 6);
    hero.addView(text("Make time\nfor your people.", 36, INK, true));
    gap(hero, 8);
    hero.addView(text("Chats, voice notes, stickers and the little things you share.",
        15, SOFT, false));
    body.addView(hero, MATCH_PARENT, WRAP_CONTENT);
    gap(body, 24);
    body.addView(text(create ? "Create your account" : "Welcome back", 25, INK, true));
    gap(body, 13);
    EditText name = input("Display name", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 48);
    EditText handle = input("Handle", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 24);
    EditText password = input("Password", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
    if (create) {
      body.addView(name, MATCH_PARENT, WRAP_CONTENT);
      gap(body, 8);
    }
    body.addView(handle, MATCH_PARENT, WRAP_CONTENT);
    gap(body, 8);
    body.addView(password, MATCH_PARENT, WRAP_CONTENT);
    gap(body, 8);
    TextView message = text(create ? "Choose a password with at least 10 characters." : "",
        13, SOFT, false);
    body.addView(message);
    gap(body, 8);
    // Starts with an empty action; the real listener is set next because it needs a reference to
    // `submit` itself.
    TextView submit = button(create ? "Create account" : "Sign in", LIME, DARK, () -> {});
    submit.setOnClickListener(ignored -> {
      // Disabled while the request runs; this also blocks the mode switch link, whose action
      // checks `isEnabled`.
      submit.setEnabled(false);
      message.setText("Connecting…");
      JSONObject request = obj("name", name.getText().toString(),
          "handle", handle.getText().toString(),
          "password", password.getText().toString());
      // The session is saved on the worker thread before being returned, so a failed save takes
      // the error path and leaves `session` unset.
      work(() -> {
        JSONObject authenticated = new Api(null).request(
            "POST", create ? "/api/register" : "/api/login", request);
        SessionStore.save(this, authenticated);
        return authenticated;
      }, authenticated -> {
        hideKeyboard(password);
        session = authenticated;
        showInbox();
        // If the activity is stopped, `onStart` starts the live connection later instead.
        if (foreground) online();
      }, error -> {
        submit.setEnabled(true);
        message.setText(human(error));
      });
    });
    body.addView(submit, MATCH_PARENT, WRAP_CONTENT);
    gap(body, 5);
    // The mode switch is ignored while a request is in flight, since its callbacks still refer to
    // this screen's views.
    body.addView(button(create ? "Already have an account? Sign in" : "New to Brimelia? Create an account",
        BG, LILAC, () -> { if (submit.isEnabled()) showAuth(!create); }),
        MATCH_PARENT, WRAP_CONTENT);
  }

  /**
   * Takes the first code point, not the first char, so an emoji or other surrogate pair stays
   * whole; a blank name shows "?".
   */
  private TextView avatar(String name, String handle, int size) {
    String initial = name.trim().isEmpty() ? "?"
        : new String(Character.toChars(name.trim().codePointAt(0))).toUpperCase(Locale.ROOT);
    TextView view = text(initial, size / 2, DARK, true);
    view.setGravity(Gravity.CENTER);
    // `floorMod` keeps the index in range for negative hashes: a hash of -7 gives index 3 of the
    // five colors.
    int fill = AVATARS[Math.floorMod(handle.hashCode(), AVATARS.length)];
    view.setBackground(rounded(fill, size / 2));
    view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
    return view;
  }

  /**
   * Clearing `inboxSnapshot` makes the next load re-render into the new `rows`; the cached inbox
   * shows immediately meanwhile.
   */
  private void showInbox() {
    chat = null;
    inboxSnapshot = "";
    updateActiveThread();
    canvas();
    LinearLayout top = line();
    pad(top, 19, 12, 19, 8);
    top.addView(brand(38));
    space(top, 10);
    weight(top, text("Brimelia", 23, INK, true));
    TextView me = avatar(session.optString("name"), session.optString("handle"), 48);
    me.setContentDescription("Account and settings");
    me.setOnClickListener(ignored -> account());
    top.addView(me);
    root.addView(top, MATCH_PARENT, WRAP_CONTENT);

    LinearLayout header = column();
    pad(header, 20, 13, 20, 10);
    LinearLayout title = line();
    weight(title, text("Chats", 37, INK, true));
    title.addView(button("+ New chat", LIME, DARK, this::newChat));
    header.addView(title);
    status = text("@" + session.optString("handle"), 14, SOFT, false);
    header.addView(status);
    gap(header, 16);
    search = input("Search your chats", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 65);
    header.addView(search, MATCH_PARENT, WRAP_CONTENT);
    root.addView(header);

    ScrollView list = new ScrollView(this);
    rows = column();
    pad(rows, 20, 4, 20, 16);
    list.addView(rows);
    root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // Every keystroke in search rebuilds the list from the cached inbox; no request is made.
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        renderInbox();
      }
      @Override public void afterTextChanged(Editable edit) {}
    });
    renderInbox();
    // When stopped, `onStart` calls `online`, which refreshes anyway.
    if (foreground) refreshInbox();
  }

  private void renderInbox() {
    rows.removeAllViews();
    String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    for (int index = 0; index < inbox.length(); index++) {
      JSONObject item = inbox.optJSONObject(index);
      String name = item.optString("name");
      String handle = item.optString("handle");
      if (!(name + " @" + handle).toLowerCase(Locale.ROOT).contains(query)) continue;
      LinearLayout row = line();
      row.setBackground(rounded(PANEL, 21));
      pad(row, 12, 12, 12, 12);
      row.addView(avatar(name, handle, 49));
      space(row, 12);
      LinearLayout copy = column();
      copy.addView(text(name, 17, INK, true));
      TextView preview = text(preview(item), 14, SOFT, false);
      preview.setSingleLine(true);
      preview.setEllipsize(TextUtils.TruncateAt.END);
      copy.addView(preview);
      weight(row, copy);
      space(row, 6);
      LinearLayout meta = column();
      meta.setGravity(Gravity.END);
      // Threads with no `created` value (0) show no time.
      if (item.optLong("created") > 0) {
        meta.addView(text(shortTime(item.optLong("created")), 11, SOFT, false));
      }
      int unread = item.optInt("unread");
      if (unread > 0) {
        gap(meta, 4);
        TextView badge = text(String.valueOf(unread), 12, DARK, true);
        badge.setGravity(Gravity.CENTER);
        pad(badge, 7, 2, 7, 2);
        badge.setBackground(rounded(LIME, 11));
        meta.addView(badge, WRAP_CONTENT, WRAP_CONTENT);
      }
      row.addView(meta);
      // The click opens the same JSON object held in `inbox`; a later inbox load replaces the
      // array but not this captured item.
      row.setOnClickListener(ignored -> {
        hideKeyboard(search);
        showChat(item);
      });
      row.setFocusable(true);
      rows.addView(row, MATCH_PARENT, WRAP_CONTENT);
      gap(rows, 8);
    }
    // Only rows add children to `rows` in the loop, so zero children means no thread matched or
    // the inbox is empty.
    if (rows.getChildCount() == 0) {
      LinearLayout empty = column();
      pad(empty, 20, 20, 20, 20);
      empty.setBackground(gradient(0xFF302747, PANEL, 22));
      empty.addView(text(query.isEmpty() ? "Start the conversation" : "No matching chats",
          20, INK, true));
      gap(empty, 7);
      empty.addView(text(query.isEmpty()
          ? "Ask a friend for their Brimelia handle and tap New chat." : "Try another name or handle.",
          15, SOFT, false));
      rows.addView(empty, MATCH_PARENT, WRAP_CONTENT);
    }
  }

  /**
   * Labels the last message by kind; a missing or unknown kind falls to "Say hello". "You: " is
   * prefixed when the sender id equals the session's id.
   */
  private String preview(JSONObject item) {
    String kind = item.optString("kind");
    String label = switch (kind) {
      case "text", "sticker" -> item.optString("body");
      case "image" -> "Photo";
      case "video" -> "Video";
      case "voice" -> "Voice note";
      case "bill" -> "Split · " + item.optString("body");
      default -> "Say hello";
    };
    return session.optString("id").equals(item.optString("sender")) ? "You: " + label : label;
  }

  /**
   * The positive button's listener is installed in `setOnShowListener`, replacing the default that
   * would dismiss the dialog; it closes only after the thread request succeeds. The one-element
   * array lets the lambda refer to the dialog being built.
   */
  private void newChat() {
    EditText handle = input("Friend’s @handle", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 25);
    LinearLayout panel = dialogPanel();
    panel.addView(handle);
    final AlertDialog[] dialog = new AlertDialog[1];
    dialog[0] = new AlertDialog.Builder(this)
        .setTitle("New chat")
        .setView(panel)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Open chat", null)
        .create();
    dialog[0].setOnShowListener(ignored -> dialog[0].getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          // The client is created at click time with the current token.
          Api api = api();
          String wanted = handle.getText().toString();
          button.setEnabled(false);
          work(() -> api.request("POST", "/api/threads", obj("handle", wanted)),
              item -> { dialog[0].dismiss(); showChat(item); }, error -> {
                button.setEnabled(true);
                issue(error);
              });
        }));
    dialog[0].show();
  }

  /**
   * Sign-out sends the last fetched push token, which may be empty. A 401 reply also signs out
   * locally, since the session is already invalid on the server.
   */
  private void account() {
    new AlertDialog.Builder(this)
        .setTitle(session.optString("name"))
        .setMessage("Share @" + session.optString("handle") + " to start a chat.")
        .setNeutralButton("Notifications", (dialog, which) -> notifications())
        .setNegativeButton("Close", null)
        .setPositiveButton("Sign out", (dialog, which) -> {
          Api api = api();
          work(() -> api.request("DELETE", "/api/session", obj("token", lastDevice)),
              ignored -> signOut(), error -> {
                if (error instanceof Api.Failure failure && failure.status == 401) signOut();
                else issue(error);
              });
        })
        .show();
  }

  /**
   * On Android 13 and later without the permission, an earlier request plus no rationale is
   * treated as a permanent denial and opens the app's notification settings. Otherwise the request
   * is recorded and the system prompt shown. With the permission held, or on older versions, it
   * records the prompt as done and registers the device.
   */
  private void notifications() {
    if (FirebaseApp.getApps(this).isEmpty()) {
      toast("Push notifications are unavailable in this build.");
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      var preferences = getPreferences(MODE_PRIVATE);
      boolean denied = preferences.getBoolean("askedNotifications", false)
          && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
      if (denied) {
        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        return;
      }
      preferences.edit().putBoolean("askedNotifications", true).apply();
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
      return;
    }
    getPreferences(MODE_PRIVATE).edit().putBoolean("askedNotifications", true).apply();
    registerDevice();
    toast("Notifications are enabled on this device.");
  }

  /**
   * Resets all per-thread state before building the view. `chat` is set first so
   * `updateActiveThread` and stale-result checks see the new thread, and `history` is emptied so
   * messages of two threads never mix.
   */
  private void showChat(JSONObject item) {
    if (session == null) return;
    chat = item;
    updateActiveThread();
    history.clear();
    loading = false;
    refreshAgain = false;
    sending = false;
    // Clearing the nonce means a message typed in this chat never reuses a nonce from another.
    draftNonce = "";
    nonceText = "";
    messageSnapshot = "";
    more = false;
    receiptSent = 0;
    delivered = 0;
    seen = 0;
    oldest = 0;
    canvas();
    LinearLayout top = line();
    pad(top, 10, 8, 15, 8);
    top.setBackgroundColor(PANEL);
    top.addView(icon("‹", "Back to chats", PANEL, LILAC, this::showInbox));
    space(top, 4);
    top.addView(avatar(item.optString("name"), item.optString("handle"), 42));
    space(top, 10);
    LinearLayout titles = column();
    TextView title = text(item.optString("name"), 18, INK, true);
    titles.addView(title);
    TextView handle = text("@" + item.optString("handle"), 13, SOFT, false);
    titles.addView(handle);
    weight(top, titles);
    top.addView(icon("÷", "Split a bill", CARD, LIME, this::splitBill));
    root.addView(top, MATCH_PARENT, WRAP_CONTENT);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    messages = column();
    pad(messages, 15, 12, 15, 12);
    scroll.addView(messages);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // Placeholder until the first fetch succeeds and `renderMessages` clears it.
    messages.addView(text("Loading messages…", 15, SOFT, false));

    LinearLayout bottom = line();
    pad(bottom, 9, 8, 9, 8);
    bottom.setBackgroundColor(PANEL);
    bottom.addView(icon("+", "Media, voice and bill options", CARD, LILAC, this::attachmentMenu));
    space(bottom, 6);
    compose = input("Message", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 4000);
    compose.setMaxLines(4);
    weight(bottom, compose);
    space(bottom, 6);
    bottom.addView(icon("☺", "Stickers", CARD, LILAC, this::stickerPicker));
    space(bottom, 6);
    bottom.addView(icon("➤", "Send message", LIME, DARK, this::sendText));
    root.addView(bottom);
    refreshMessages(false);
  }

  /**
   * `older` pages back from `oldest`; otherwise the latest page is fetched. A paging request made
   * while another fetch runs is dropped, but a plain refresh is queued through `refreshAgain`.
   */
  private void refreshMessages(boolean older) {
    JSONObject activeChat = chat;
    if (activeChat == null || session == null) return;
    if (loading) {
      if (!older) refreshAgain = true;
      return;
    }
    String threadId = activeChat.optString("id");
    String path = threadPath(threadId) + "/messages" + (older ? "?before=" + oldest : "");
    Api api = api();
    loading = true;
    work(() -> api.request("GET", path, null), response -> {
      // A response for a chat the user has left is ignored; `showChat` already reset `loading` for
      // the new chat.
      if (this.chat != activeChat) return;
      loading = false;
      JSONArray messages = response.optJSONArray("messages");
      JSONObject peer = response.optJSONObject("peer");
      delivered = peer.optLong("delivered");
      seen = peer.optLong("seen");
      int beforeHeight = this.messages.getHeight();
      int beforeY = scroll.getScrollY();
      // Near-bottom test example: content 3000 px, viewport 1800 px, scrolled to 1150, leaves 50
      // px below, under `dp(105)`, so the view follows new messages.
      boolean nearBottom = history.isEmpty()
          || beforeHeight - scroll.getHeight() - beforeY < dp(105);
      // A plain refresh updates `more` only while at most 50 messages are held before merging;
      // after paging back further, only paging requests change it.
      if (older || history.size() <= 50) more = response.optBoolean("more");
      for (int index = 0; index < messages.length(); index++) {
        JSONObject item = messages.optJSONObject(index);
        history.put(item.optLong("seq"), item);
      }
      if (!history.isEmpty()) oldest = history.firstKey();
      // Includes receipt positions and `more`, so a status change re-renders even when no message
      // changed.
      String snapshot = history.values().toString() + delivered + ":" + seen + ":" + more;
      if (!snapshot.equals(messageSnapshot)) {
        messageSnapshot = snapshot;
        renderMessages();
        ScrollView list = scroll;
        // Posted so scrolling happens after layout has measured the rebuilt list. Paging example:
        // height 2000 grows to 3400 at scroll 0, so the view scrolls to 1400 and the same message
        // stays on screen.
        list.post(() -> {
          if (list != this.scroll || this.chat != activeChat) return;
          // Keep the reading position stable when older messages are prepended.
          if (older) list.scrollTo(0, beforeY + this.messages.getHeight() - beforeHeight);
          else if (nearBottom) list.fullScroll(View.FOCUS_DOWN);
          else list.scrollTo(0, beforeY);
        });
      }
      // Each successful load may acknowledge the newest message.
      receipt(threadId);
      if (refreshAgain) {
        refreshAgain = false;
        refreshMessages(false);
      }
    }, error -> {
      if (this.chat != activeChat) return;
      loading = false;
      refreshAgain = false;
      // The retry button replaces the placeholder only when nothing is shown yet; with messages on
      // screen a failed refresh changes nothing visible.
      if (history.isEmpty()) {
        messages.removeAllViews();
        messages.addView(button("Retry loading messages", CARD, LILAC,
            () -> refreshMessages(false)), MATCH_PARENT, WRAP_CONTENT);
      }
      // Only a 401 is reported, and `issue` then signs out; other load errors stay silent.
      if (error instanceof Api.Failure failure && failure.status == 401) issue(error);
    });
  }

  /**
   * `receiptSent` is set before the request so repeated loads don't post it again. On failure it
   * returns to 0, only if the same chat is open and no newer receipt was sent, so the next load
   * retries.
   */
  private void receipt(String threadId) {
    if (!foreground || history.isEmpty()) return;
    long newest = history.lastKey();
    if (newest <= receiptSent) return;
    JSONObject activeChat = chat;
    receiptSent = newest;
    Api api = api();
    work(() -> api.request("POST", threadPath(threadId) + "/receipt",
        obj("seq", newest, "seen", true)), ignored -> {}, error -> {
          if (activeChat == chat && receiptSent == newest) receiptSent = 0;
        });
  }

  /**
   * Rebuilds every bubble from `history` in ascending `seq`, inserting a date header whenever the
   * formatted day differs from the previous message's.
   */
  private void renderMessages() {
    messages.removeAllViews();
    if (more) {
      messages.addView(button("Load earlier messages", PANEL, LILAC,
          () -> refreshMessages(true)), MATCH_PARENT, WRAP_CONTENT);
      gap(messages, 12);
    }
    if (history.isEmpty()) {
      gap(messages, 30);
      TextView empty = text("Say hi to " + chat.optString("name"), 21, LILAC, true);
      empty.setGravity(Gravity.CENTER);
      messages.addView(empty, MATCH_PARENT, WRAP_CONTENT);
      return;
    }
    DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM);
    String previous = "";
    for (JSONObject item : history.values()) {
      String day = dates.format(new Date(item.optLong("created")));
      if (!previous.equals(day)) {
        TextView stamp = text(day, 12, SOFT, true);
        stamp.setGravity(Gravity.CENTER);
        pad(stamp, 0, 8, 0, 10);
        messages.addView(stamp, MATCH_PARENT, WRAP_CONTENT);
        previous = day;
      }
      renderMessage(item);
    }
  }

  /**
   * Status labels apply to own messages only. With seen 40 and delivered 45, sequences 38, 42 and
   * 47 read Seen, Delivered and Sent.
   */
  private void renderMessage(JSONObject item) {
    boolean mine = session.optString("id").equals(item.optString("sender"));
    // This local holds a text color and hides the `foreground` field inside this method.
    int foreground = mine ? DARK : INK;
    int fill = mine ? LIME : CARD;
    LinearLayout bubble = column();
    bubble.setBackground(rounded(fill, 19));
    pad(bubble, 13, 9, 13, 9);
    String kind = item.optString("kind");
    switch (kind) {
      case "sticker" -> bubble.addView(text(item.optString("body"), 46, foreground, false));
      case "bill" -> billCard(bubble, item, mine, foreground);
      case "image", "video", "voice" -> {
        String label = switch (kind) {
          case "image" -> "▧  Open photo";
          case "video" -> "▶  Play video";
          default -> "▶  Play voice note";
        };
        bubble.addView(button(label, mine ? 0xFFAEE168 : 0xFF39354F, foreground,
            () -> openMedia(item)), WRAP_CONTENT, WRAP_CONTENT);
      }
      default -> {
        TextView body = text(item.optString("body"), 16, foreground, false);
        // Caps text bubbles at 72% of screen width; on a 1080 px screen that is 777 px.
        body.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72));
        body.setTextIsSelectable(true);
        bubble.addView(body, WRAP_CONTENT, WRAP_CONTENT);
      }
    }
    long sequence = item.optLong("seq");
    String receipt = mine ? sequence <= seen ? " · Seen"
        : sequence <= delivered ? " · Delivered" : " · Sent" : "";
    TextView time = text(shortTime(item.optLong("created")) + receipt, 11,
        mine ? 0xFF354123 : SOFT, false);
    time.setGravity(Gravity.END);
    pad(time, 0, 4, 0, 0);
    bubble.addView(time, MATCH_PARENT, WRAP_CONTENT);
    LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    spacing.gravity = mine ? Gravity.END : Gravity.START;
    spacing.bottomMargin = dp(7);
    messages.addView(bubble, spacing);
  }

  /**
   * The body is a JSON object with amounts in cents. The sender sees "Their share", the other
   * person "Your share", and only the sender of an unsettled bill gets the settle button.
   */
  private void billCard(LinearLayout bubble, JSONObject item, boolean mine, int foreground) {
    JSONObject bill = item.optJSONObject("body");
    if (bill == null) return;
    boolean settled = item.optBoolean("settled");
    String currency = bill.optString("currency");
    bubble.addView(text(settled ? "Bill split · Settled" : "Bill split", 12, foreground, true));
    bubble.addView(text(bill.optString("title"), 18, foreground, true));
    bubble.addView(text("Total  " + money(bill.optLong("total"), currency), 14, foreground, false));
    String shareText = money(bill.optLong("share"), currency);
    bubble.addView(text((mine ? "Their share  " : "Your share  ") + shareText, 15, foreground, true));
    if (mine && !settled) {
      gap(bubble, 5);
      bubble.addView(button("Mark settled", 0xFFAEE168, DARK, () -> new AlertDialog.Builder(this)
          .setTitle("Mark this bill settled?")
          .setMessage("Both people will see that the split is settled.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Mark settled", (dialog, which) -> {
            String threadId = chat.optString("id");
            Api api = api();
            // Settling posts the bill's `seq`, then `refresh` reloads the thread so the "Settled"
            // label appears.
            work(() -> api.request("POST", threadPath(threadId) + "/settle",
                obj("seq", item.optLong("seq"))), ignored -> refresh(), this::issue);
          })
          .show()), MATCH_PARENT, WRAP_CONTENT);
    }
  }

  /**
   * Cents become a two-decimal amount in the default locale with the given currency: 12345 with
   * USD gives 123.45 dollars. An unknown or empty code makes `Currency.getInstance` throw.
   */
  private String money(long cents, String currency) {
    NumberFormat money = NumberFormat.getCurrencyInstance();
    money.setCurrency(Currency.getInstance(currency));
    return money.format(BigDecimal.valueOf(cents, 2));
  }

  private LinearLayout dialogPanel() {
    LinearLayout panel = column();
    pad(panel, 20, 12, 20, 4);
    return panel;
  }

  /**
   * Takes a title, total and currency and shares them as a "bill" message; the server sends back
   * the share shown on the card.
   */
  private void splitBill() {
    LinearLayout panel = dialogPanel();
    EditText title = input("What was it for?",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80);
    EditText amount = input("Total paid", InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL, 10);
    // The currency codes offered; each must be known to `java.util.Currency` for `money` to format
    // bills.
    String[] currencies = {"INR", "USD", "EUR", "GBP"};
    Spinner currency = new Spinner(this);
    ArrayAdapter<String> options = new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_item, currencies);
    options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    currency.setAdapter(options);
    currency.setContentDescription("Currency");
    panel.addView(title);
    gap(panel, 7);
    panel.addView(amount);
    panel.addView(currency, MATCH_PARENT, dp(45));
    panel.addView(text("Both people can see the split. Use any payment method to settle it.",
        14, SOFT, false));

    AlertDialog[] dialog = new AlertDialog[1];
    dialog[0] = new AlertDialog.Builder(this)
        .setTitle("Split a bill")
        .setView(panel)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Share split", null)
        .create();
    dialog[0].setOnShowListener(shown -> dialog[0].getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          try {
            // A comma becomes a decimal point, so "12,50" gives 1250 cents. More than two decimals
            // ("1.005") makes `longValueExact` throw, and a non-number throws
            // `NumberFormatException`; both land in the catch.
            long total = new BigDecimal(amount.getText().toString().replace(',', '.'))
                .movePointRight(2).longValueExact();
            // Accepts 2 to 100,000,000 cents, that is 0.02 to 1,000,000.00, with a non-blank
            // title.
            if (total < 2 || total > 100_000_000L || title.getText().toString().trim().isEmpty()) {
              throw new IllegalArgumentException();
            }
            button.setEnabled(false);
            JSONObject request = obj("title", title.getText().toString(),
                "total", total, "currency", currency.getSelectedItem().toString());
            // A fresh nonce per click; on failure the button is re-enabled for another try.
            send("bill", request, null, UUID.randomUUID().toString(), dialog[0]::dismiss,
                error -> { button.setEnabled(true); issue(error); });
          } catch (RuntimeException invalid) {
            amount.setError("Enter a title and a valid amount.");
          }
        }));
    dialog[0].show();
  }

  private void stickerPicker() {
    LinearLayout panel = dialogPanel();
    AlertDialog[] dialog = new AlertDialog[1];
    dialog[0] = new AlertDialog.Builder(this)
        .setTitle("Stickers")
        .setView(panel)
        .setNegativeButton("Close", null)
        .create();
    String[] stickers = {"🫶", "😂", "🔥", "🥳", "💜", "🫠",
        "👀", "🐱", "✨", "🎉", "🙌", "💯"};
    String[] labels = {"Heart hands", "Laughing", "Fire", "Party face", "Purple heart",
        "Melting face", "Eyes", "Cat", "Sparkles", "Confetti", "Raised hands", "One hundred"};
    // Lays out three rows of four; index `row * 4 + column` runs 0 to 11 and pairs each sticker
    // with its spoken label.
    for (int row = 0; row < 3; row++) {
      LinearLayout components = line();
      for (int column = 0; column < 4; column++) {
        String emoji = stickers[row * 4 + column];
        TextView sticker = button(emoji, CARD, INK, () -> {
          // The picker closes before sending; a failure, including a send already in progress,
          // shows a toast.
          dialog[0].dismiss();
          send("sticker", emoji, null, UUID.randomUUID().toString(), () -> {}, this::issue);
        });
        sticker.setTextSize(25);
        sticker.setContentDescription(labels[row * 4 + column]);
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(0, dp(53), 1);
        spacing.setMargins(dp(3), dp(3), dp(3), dp(3));
        components.addView(sticker, spacing);
      }
      panel.addView(components, MATCH_PARENT, WRAP_CONTENT);
    }
    dialog[0].show();
  }

  private void sendText() {
    String content = compose.getText().toString().trim();
    if (content.isEmpty()) return;
    // Retrying the same text reuses its nonce so the server can drop duplicates.
    if (!content.equals(nonceText)) {
      nonceText = content;
      draftNonce = UUID.randomUUID().toString();
    }
    // Captured so the success callback clears the field it sent from, and only if its trimmed text
    // still equals what was sent, keeping anything typed meanwhile.
    EditText currentCompose = compose;
    send("text", content, null, draftNonce, () -> {
      if (currentCompose.getText().toString().trim().equals(content)) {
        currentCompose.setText("");
      }
      // Resetting `nonceText` lets an identical later message get a new nonce.
      nonceText = "";
    }, this::issue);
  }

  /**
   * If no chat is open or a send is running, `failure` is called at once on the caller's thread.
   * `JSONObject.put` with a null value leaves the key out, so text, sticker and bill requests
   * carry no `upload` field.
   */
  private void send(String kind, Object body, String upload, String nonce,
      Runnable success, Consumer<Exception> failure) {
    JSONObject activeChat = chat;
    if (activeChat == null || sending) {
      failure.accept(new IllegalStateException("Wait for the current message to finish."));
      return;
    }
    String path = threadPath(activeChat.optString("id")) + "/messages";
    JSONObject request = obj("kind", kind, "body", body, "upload", upload, "nonce", nonce);
    Api api = api();
    sending = true;
    work(() -> api.request("POST", path, request), ignored -> {
      // A result for a chat the user has left is dropped; `showChat` already cleared `sending` for
      // the new chat.
      if (chat != activeChat) return;
      sending = false;
      success.run();
      refreshMessages(false);
      // Scrolls the current list down after the reload is queued; the reload itself may rebuild
      // the bubbles later.
      ScrollView list = scroll;
      list.post(() -> list.fullScroll(View.FOCUS_DOWN));
    }, error -> {
      if (chat != activeChat) return;
      sending = false;
      failure.accept(error);
    });
  }

  /**
   * Item indexes 0, 1 and 2 match the order of the labels: media picker, voice recording, bill
   * split.
   */
  private void attachmentMenu() {
    new AlertDialog.Builder(this)
        .setTitle("Share with " + chat.optString("name"))
        .setItems(new String[]{"Photo or video", "Record a voice note", "Split a bill"},
            (dialog, which) -> {
              if (which == 0) {
                // Remembered so `onActivityResult` can reject a file picked after switching chats.
                pickerThread = chat.optString("id");
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"}),
                    PICK_MEDIA);
              } else if (which == 1) askRecord();
              else splitBill();
            })
        .show();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, a cancelled picker, and results arriving after the chat was
    // closed or changed.
    if (request != PICK_MEDIA || result != RESULT_OK || data == null || chat == null
        || !chat.optString("id").equals(pickerThread)) return;
    Uri uri = data.getData();
    if (uri == null) return;
    // The MIME type comes from the content provider; anything but image or video is refused,
    // despite the wildcard picker type.
    String type = getContentResolver().getType(uri);
    if (type == null || !(type.startsWith("image/") || type.startsWith("video/"))) {
      toast("Select an image or a video.");
      return;
    }
    sendMedia(type.startsWith("video/") ? "video" : "image", type, uri, null);
  }

  private void askRecord() {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      record();
    } else {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
    }
  }

  /**
   * Starts recording only if a chat is still open when the microphone grant arrives; a
   * notification grant registers the device.
   */
  @Override public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
    super.onRequestPermissionsResult(request, names, grants);
    if (request == RECORD_AUDIO && grants.length > 0
        && grants[0] == PackageManager.PERMISSION_GRANTED && chat != null) record();
    if (request == NOTIFICATIONS && grants.length > 0
        && grants[0] == PackageManager.PERMISSION_GRANTED) registerDevice();
  }

  /**
   * Records AAC in MPEG-4 to a temp file in the cache directory. If setup fails,
   * `finishRecording(false)` releases a recorder that was created and deletes the file.
   */
  private void record() {
    try {
      recording = File.createTempFile("voice-", ".m4a", getCacheDir());
      recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? new MediaRecorder(this) : new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setOutputFile(recording.getAbsolutePath());
      // 180,000 ms is three minutes; on reaching it the info listener sends the note and closes
      // the dialog.
      recorder.setMaxDuration(180_000);
      recorder.setOnInfoListener((ignored, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
            && recordingDialog != null) {
          finishRecording(true);
          recordingDialog.dismiss();
        }
      });
      recorder.prepare();
      recorder.start();
    } catch (Exception unavailable) {
      finishRecording(false);
      toast("Microphone is unavailable.");
      return;
    }
    recordingDialog = new AlertDialog.Builder(this)
        .setTitle("Recording voice note")
        .setMessage("Send when you’re done. Voice notes can run for up to three minutes.")
        .setNegativeButton("Discard", (dialog, which) -> finishRecording(false))
        .setPositiveButton("Send", (dialog, which) -> finishRecording(true))
        .create();
    // Also runs after Send or Discard, since the dialog closes after a button click; the state is
    // cleared by then, so `finishRecording` only clears `recording` again.
    recordingDialog.setOnDismissListener(ignored -> {
      finishRecording(false);
      recordingDialog = null;
    });
    recordingDialog.show();
  }

  /**
   * `stop` throws when nothing usable was recorded, as with a very short tap; the note is then not
   * sent. The file is deleted unless it is handed to `sendMedia`, which deletes it after upload.
   */
  private void finishRecording(boolean send) {
    MediaRecorder active = recorder;
    if (active == null) {
      if (recording != null) recording.delete();
      recording = null;
      return;
    }
    try {
      active.stop();
    } catch (RuntimeException tooShort) {
      send = false;
    }
    active.release();
    recorder = null;
    File file = recording;
    recording = null;
    // An empty file is also discarded rather than uploaded.
    if (send && file.length() > 0) sendMedia("voice", "audio/mp4", null, file);
    else file.delete();
  }

  private void sendMedia(String kind, String mime, Uri source, File existing) {
    // A refused recording is deleted here, since no other code will remove it.
    if (sending || chat == null) {
      if (existing != null) existing.delete();
      toast("Wait for the current message to finish.");
      return;
    }
    JSONObject activeChat = chat;
    Api api = api();
    sending = true;
    toast("Uploading…");
    // On the worker thread: copies a picked item into a temp file, uploads it, then posts a
    // message that refers to the upload id. The `finally` deletes the file on success or failure,
    // a passed-in recording included.
    work(() -> {
      File file = existing != null ? existing : File.createTempFile("upload-", ".media", getCacheDir());
      try {
        if (source != null) {
          try (InputStream input = getContentResolver().openInputStream(source);
               FileOutputStream output = new FileOutputStream(file)) {
            if (input == null) throw new IOException("Could not open attachment.");
            Api.copy(input, output, MAX_MEDIA);
          }
        }
        JSONObject uploaded = api.upload(file, mime);
        return api.request("POST", threadPath(activeChat.optString("id")) + "/messages",
            obj("kind", kind, "upload", uploaded.getString("id"), "nonce", UUID.randomUUID().toString()));
      } finally {
        file.delete();
      }
    }, ignored -> {
      if (chat != activeChat) return;
      sending = false;
      refreshMessages(false);
    }, error -> {
      if (chat != activeChat) return;
      sending = false;
      issue(error);
    });
  }

  /**
   * Opens media by its upload id. Photos are downloaded and decoded off the main thread; videos
   * and voice notes stream from the URL with the client's headers.
   */
  private void openMedia(JSONObject item) {
    String path = "/api/media/" + item.optString("upload");
    String kind = item.optString("kind");
    Api api = api();
    if ("image".equals(kind)) {
      ImageView photo = new ImageView(this);
      photo.setAdjustViewBounds(true);
      photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      work(() -> {
        HttpURLConnection connection = api.connection(path, "GET");
        File cached = File.createTempFile("photo-", ".media", getCacheDir());
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(cached)) {
          Api.copy(input, output, MAX_MEDIA);
          // First pass reads only the dimensions. Example for 6000×4000: sample 1 gives 6000, 2
          // gives 3000, 4 gives 1500, so decoding uses 4.
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(cached.getPath(), bounds);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1;
          // Downsample so the longest side stays at or below 2048 pixels.
          while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
          }
          return BitmapFactory.decodeFile(cached.getPath(), options);
        } finally {
          connection.disconnect();
          // The temp copy is removed and the connection closed whether decoding worked or not.
          cached.delete();
        }
      }, bitmap -> {
        // A null bitmap means the downloaded bytes could not be decoded as an image.
        if (bitmap == null) { toast("Photo could not be opened."); return; }
        photo.setImageBitmap(bitmap);
        new AlertDialog.Builder(this).setTitle("Photo").setView(photo)
            .setPositiveButton("Close", null).show();
      }, this::issue);
    } else if ("video".equals(kind)) {
      VideoView video = new VideoView(this);
      LinearLayout panel = dialogPanel();
      panel.addView(video, MATCH_PARENT, dp(260));
      AlertDialog[] dialog = new AlertDialog[1];
      dialog[0] = new AlertDialog.Builder(this).setTitle("Video").setView(panel)
          .setPositiveButton("Close", null).create();
      video.setOnErrorListener((ignored, what, extra) -> {
        toast("Video could not be played.");
        dialog[0].dismiss();
        return true;
      });
      MediaController controls = new MediaController(this);
      controls.setAnchorView(video);
      video.setMediaController(controls);
      // Closing the dialog hides the controls and stops playback so nothing keeps playing in the
      // background.
      dialog[0].setOnDismissListener(ignored -> {
        controls.hide();
        video.stopPlayback();
      });
      dialog[0].show();
      video.setVideoURI(Uri.parse(api.url(path)), api.headers());
      video.start();
    } else {
      MediaPlayer player = new MediaPlayer();
      AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Voice note")
          .setMessage("Loading…").setPositiveButton("Close", null).create();
      // Closing the dialog releases the player; the prepared listener checks `isShowing` so a
      // released player is never started.
      dialog.setOnDismissListener(ignored -> player.release());
      dialog.show();
      try {
        player.setDataSource(this, Uri.parse(api.url(path)), api.headers());
        player.setOnPreparedListener(ready -> {
          if (!dialog.isShowing()) return;
          dialog.setMessage("Playing");
          ready.start();
        });
        player.setOnCompletionListener(done -> {
          dialog.setMessage("Finished");
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Replay");
          // After playback ends, the positive button becomes Replay, which restarts from the start
          // and then turns back into Close. The custom listener replaces the default that would
          // close the dialog.
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(replay -> {
            done.seekTo(0);
            done.start();
            dialog.setMessage("Playing");
            ((TextView) replay).setText("Close");
            replay.setOnClickListener(close -> dialog.dismiss());
          });
        });
        player.setOnErrorListener((ignored, what, extra) -> {
          dialog.setMessage("Voice note could not be played.");
          return true;
        });
        player.prepareAsync();
      } catch (Exception unavailable) {
        dialog.setMessage("Voice note could not be played.");
      }
    }
  }

  /**
   * Entry point for the timer and the event stream; reloads the inbox and, if a chat is open, its
   * latest messages.
   */
  private void refresh() {
    if (session == null) return;
    refreshInbox();
    if (chat != null) refreshMessages(false);
  }

  private void refreshInbox() {
    if (session == null) return;
    Api api = api();
    work(() -> api.request("GET", "/api/threads", null), response -> {
      // The token check drops a response from before a sign-out or a switch of account.
      if (session == null || !api.token.equals(session.optString("token"))) return;
      inbox = response.optJSONArray("threads");
      // A pending thread id is used once, found or not; when found, the chat opens and the inbox
      // is not re-rendered.
      if (pendingThread != null && !pendingThread.isEmpty()) {
        String wanted = pendingThread;
        pendingThread = "";
        for (int index = 0; index < inbox.length(); index++) {
          JSONObject item = inbox.optJSONObject(index);
          if (wanted.equals(item.optString("id"))) {
            showChat(item);
            return;
          }
        }
      }
      String snapshot = inbox.toString();
      // The snapshot updates only on the inbox screen; `showInbox` clears it anyway, so returning
      // to the inbox always re-renders.
      if (!snapshot.equals(inboxSnapshot) && chat == null) {
        inboxSnapshot = snapshot;
        renderInbox();
      }
    }, error -> {
      if (error instanceof Api.Failure failure && failure.status == 401) issue(error);
    });
  }

  /**
   * `disconnect` first bumps the generation and clears timers, so an older listener stops and the
   * timer is never scheduled twice. The new generation is captured after that.
   */
  private void online() {
    disconnect();
    Api api = api();
    int generation = connectionGeneration;
    Thread live = new Thread(() -> listen(api, generation), "brimelia-events");
    live.setDaemon(true);
    live.start();
    refresh();
    registerDevice();
    // Prompts for notifications automatically only once, until `askedNotifications` has been set.
    if (!FirebaseApp.getApps(this).isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !getPreferences(MODE_PRIVATE).getBoolean("askedNotifications", false)) {
      notifications();
    }
    main.postDelayed(recurring, 30_000);
  }

  /**
   * Incrementing the generation stops the listener loop and makes its queued main-thread posts
   * no-ops. The stream closes on its own thread so the main thread never waits on it.
   */
  private void disconnect() {
    connectionGeneration++;
    HttpURLConnection current = stream;
    if (current != null) {
      new Thread(current::disconnect, "brimelia-close-stream").start();
    }
    main.removeCallbacks(recurring);
    main.removeCallbacks(sync);
  }

  /**
   * Reconnects until the generation changes. The backoff starts at 900 ms and doubles up to 15 s
   * (900, 1800, 3600, 7200, 14400, 15000), and resets after each 200 response. A 401 signs out on
   * the main thread and ends the loop.
   */
  private void listen(Api api, int generation) {
    long delay = 900;
    while (connectionGeneration == generation) {
      HttpURLConnection connection = null;
      try {
        connection = api.connection("/api/events", "GET");
        // `disconnect` may have run while the connection was being set up; checking here keeps a
        // stale thread from publishing `stream`.
        if (connectionGeneration != generation) return;
        stream = connection;
        connection.setRequestProperty("Accept", "text/event-stream");
        int code = connection.getResponseCode();
        if (code == 401) {
          main.post(() -> { if (connectionGeneration == generation) signOut(); });
          return;
        }
        if (code != 200) throw new IOException("Live connection unavailable");
        delay = 900;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while (connectionGeneration == generation && (line = reader.readLine()) != null) {
            if (line.startsWith("data:")) {
              // Coalesce bursts of server events into a single refresh.
              main.post(() -> {
                if (connectionGeneration == generation) {
                  // Removing the pending `sync` first means events in the same 120 ms window lead
                  // to one `refresh`.
                  main.removeCallbacks(sync);
                  main.postDelayed(sync, 120);
                }
              });
            }
          }
        }
      } catch (Exception disconnected) {
        // Reconnect below after a backoff.
      } finally {
        if (connection != null) connection.disconnect();
        // Clears `stream` only if it still holds this connection, so a newer one is not forgotten.
        if (stream == connection) stream = null;
      }
      if (connectionGeneration != generation) return;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        return;
      }
      delay = Math.min(delay * 2, 15_000);
    }
  }

  /**
   * `registeringDevice` covers both the token fetch and the POST, so overlapping calls from the
   * timer and `online` do nothing. The token check discards results after a sign-out, and an
   * unchanged token is not posted again.
   */
  private void registerDevice() {
    if (session == null || registeringDevice || FirebaseApp.getApps(this).isEmpty()) return;
    Api api = api();
    registeringDevice = true;
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      registeringDevice = false;
      if (ended || !task.isSuccessful() || session == null
          || !api.token.equals(session.optString("token"))) return;
      String token = task.getResult();
      // Stored even when already registered, so sign-out can always name this device's token.
      lastDevice = token;
      if (token.equals(registeredDevice)) return;
      registeringDevice = true;
      work(() -> api.request("POST", "/api/device", obj("token", token)), ignored -> {
        registeringDevice = false;
        if (session != null && api.token.equals(session.optString("token"))) {
          registeredDevice = token;
        }
      }, error -> registeringDevice = false);
    });
  }

  /**
   * A second call does nothing once `session` is null. A failure to clear stored data is ignored
   * and sign-out continues; device state is reset so the next account registers afresh.
   */
  private void signOut() {
    if (session == null) return;
    disconnect();
    try { SessionStore.save(this, null); } catch (Exception ignored) {}
    session = null;
    inbox = new JSONArray();
    inboxSnapshot = "";
    registeredDevice = "";
    lastDevice = "";
    registeringDevice = false;
    showAuth(false);
  }

  private void updateActiveThread() {
    activeThread = foreground && chat != null ? chat.optString("id") : "";
  }

  /**
   * Creates a client bound to the current token; each request keeps the token it was created with
   * even if the session changes. Requires a non-null `session`.
   */
  private Api api() {
    return new Api(session.optString("token"));
  }

  private String threadPath(String id) { return "/api/threads/" + id; }

  private String shortTime(long milliseconds) {
    return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(milliseconds));
  }

  private void hideKeyboard(View focused) {
    InputMethodManager keyboard = getSystemService(InputMethodManager.class);
    keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
  }

  private void toast(String value) {
    Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
  }

  /**
   * Messages from `Api.Failure` and `IllegalStateException` are shown as they are; any other error
   * becomes a generic connection message.
   */
  private String human(Exception error) {
    return error instanceof Api.Failure || error instanceof IllegalStateException
        ? error.getMessage()
        : "Couldn’t complete the request. Check your connection and try again.";
  }

  /**
   * A 401 signs out before the toast, so the user lands on the sign-in screen.
   */
  private void issue(Exception error) {
    if (error instanceof Api.Failure failure && failure.status == 401) signOut();
    toast(human(error));
  }

  /**
   * Takes alternating String keys and values and expects an even count. A null value adds no key;
   * a `JSONException` is rethrown unchecked.
   */
  private static JSONObject obj(Object... values) {
    JSONObject object = new JSONObject();
    try {
      for (int index = 0; index < values.length; index += 2) {
        object.put((String) values[index], values[index + 1]);
      }
      return object;
    } catch (JSONException unreachable) {
      throw new IllegalArgumentException(unreachable);
    }
  }

  private interface Request<T> { T run() throws Exception; }

  /**
   * Runs `request` on the worker thread and posts its value or exception to the main thread. Both
   * callbacks are skipped once `ended` is set.
   */
  private <T> void work(Request<T> request, Consumer<T> success, Consumer<Exception> failure) {
    io.execute(() -> {
      try {
        T value = request.run();
        main.post(() -> { if (!ended) success.accept(value); });
      } catch (Exception problem) {
        main.post(() -> { if (!ended) failure.accept(problem); });
      }
    });
  }
}
