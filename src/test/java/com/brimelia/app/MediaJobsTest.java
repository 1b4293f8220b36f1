/*
 * Robolectric tests for message history, delivery states, the live stream, picked and recorded
 * media, media playback, push notifications and device registration, all run against the server
 * from ServerTest. Picked acts as the content provider behind the document picker, reporting a
 * MIME type for each picked URI. Tokens is registered as a Firebase component, so the test decides
 * when the device token arrives. Several tests work on Android state directly: the default time
 * zone, the activity's cache folder, and shadows of dialogs, toasts, notifications and the media
 * player.
 */
package com.brimelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaJobsTest extends ServerTest {
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long DAY = 86_400_000L;

  /** The document picker's side: serves picked files with the type a provider would give. */
  public static final class Picked extends ContentProvider {
    /**
     * Filled per test with the MIME type each picked URI should report; getType() returns null for
     * a URI that is not in it.
     */
    final Map<Uri, String> types = new HashMap<>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return types.get(uri); }
    /**
     * Only getType() has real behaviour; the bytes for each URI are registered on the shadow
     * content resolver instead.
     */
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] arguments,
        String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) {
      return 0;
    }
  }

  private static byte[] png() throws Exception {
    // Real PNG bytes, read from the app's resources relative to the working directory, so image
    // decoding gets a valid picture.
    return Files.readAllBytes(Paths.get("src/main/res/drawable/brand.png"));
  }

  @Test public void loadsEarlierMessagesInOrderWithDayHeadings() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    String thread = thread(ann, mia);
    // Five old messages, then a 5 ms gap on each side of the `midnight` instant, then fifty new
    // ones. Every old message is therefore strictly before that instant and every new one strictly
    // after it.
    for (int index = 1; index <= 5; index++) say(ann, thread, "old " + index);
    Thread.sleep(5);
    long midnight = System.currentTimeMillis();
    Thread.sleep(5);
    for (int index = 1; index <= 50; index++) say(ann, thread, "new " + index);
    TimeZone zone = TimeZone.getDefault();
    // Picks a zone whose local time at `midnight` is 00:00. floorMod gives the milliseconds past
    // UTC midnight, in [0, DAY); negating that gives an offset in (-DAY, 0]. An offset below -12 h
    // is moved up a day so it stays within ±12 h. For example, 18:00 UTC is 64,800,000 ms past
    // midnight; -64,800,000 is below -43,200,000, so the offset becomes +21,600,000 (+6 h), and
    // 18:00 UTC reads as 00:00 the next day.
    int offset = (int) -Math.floorMod(midnight, DAY);
    TimeZone.setDefault(new SimpleTimeZone(offset < -DAY / 2 ? (int) (offset + DAY) : offset, "Test"));
    try {
      View root = launch(mia);
      openChat(root, "Ann");
      // Opening the chat shows the newest message but not the old ones. Loading earlier messages
      // must fetch the rest and then remove the button.
      assertNotNull(Views.text(root, "new 50"));
      assertNull(Views.text(root, "old 5"));
      Views.click(root, "Load earlier messages");
      Views.await(() -> Views.text(root, "old 1") != null);
      assertNull(Views.text(root, "Load earlier messages"));
      // Created after the default zone is set, so the expected headings use the test zone.
      DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM);
      List<String> texts = Views.texts(root);
      // The heading for the day before `midnight` must come before the oldest message. The next
      // day's heading must fall between the last old message and the first new one, and the
      // messages must be in time order.
      int before = texts.indexOf(dates.format(new Date(midnight - 1)));
      int after = texts.indexOf(dates.format(new Date(midnight + 1)));
      assertTrue(before >= 0 && before < texts.indexOf("old 1"));
      assertTrue(texts.indexOf("old 5") < after && after < texts.indexOf("new 1"));
      assertTrue(texts.indexOf("new 1") < texts.indexOf("new 50"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test public void showsSentThenDeliveredThenSeen() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    String thread = thread(mia, ann);
    View root = launch(mia);
    openChat(root, "Ann");
    Views.type(root, "Message", "Are you coming?");
    Views.tap(root, "Send message");
    Views.await(() -> Views.text(root, " · Sent") != null);
    // The friend fetching the messages marks them delivered; opening the chat in the friend's app
    // marks them seen.
    call(ann, "GET", "/api/threads/" + thread + "/messages", null);
    Views.await(() -> Views.text(root, " · Delivered") != null);
    openChat(launch(ann), "Mia");
    Views.await(() -> Views.text(root, " · Seen") != null);
  }

  @Test public void liveStreamShowsNewMessagesAndSignsOutAnEndedSession() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    String thread = thread(mia, ann);
    View root = launch(mia);
    openChat(root, "Ann");
    // Waits before the friend sends, so the message arrives while the chat is already open rather
    // than with the first load.
    Thread.sleep(500);
    say(ann, thread, "Are you there?");
    Views.await(() -> Views.text(root, "Are you there?") != null);
    // Ending the session on the server must make the open app return to sign-in.
    call(mia, "DELETE", "/api/session", new JSONObject());
    Views.await(() -> Views.text(root, "Welcome back") != null);
  }

  @Test public void sendsAPickedPhotoOrVideoAndRefusesOtherFiles() throws Exception {
    JSONObject mia = account("Mia", "mia");
    thread(mia, account("Ann", "ann"));
    ActivityController<MainActivity> controller = controller(mia).setup();
    MainActivity activity = controller.get();
    View root = activity.getWindow().getDecorView();
    openChat(root, "Ann");
    Picked picked = new Picked();
    ShadowContentResolver.registerProviderInternal("picked", picked);
    // Every file is served as the same PNG bytes, so acceptance depends only on the MIME type the
    // provider reports. The photo and the video are sent, and the text file is refused with the
    // toast checked at the end.
    String[][] files = {{"photo.png", "image/png"}, {"clip.mp4", "video/mp4"}, {"notes.txt", "text/plain"}};
    for (String[] file : files) {
      Uri uri = Uri.parse("content://picked/" + file[0]);
      picked.types.put(uri, file[1]);
      shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
      Views.tap(root, "Media, voice and bill options");
      // Item 0 of the options dialog must start an ACTION_OPEN_DOCUMENT request, which the test
      // answers with the picked URI.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
      shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
      Views.idle();
    }
    Views.await(() -> Views.text(root, "Open photo") != null && Views.text(root, "Play video") != null);
    assertEquals("Select an image or a video.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void recordsAndSendsAVoiceNoteOrDiscardsIt() throws Exception {
    JSONObject mia = account("Mia", "mia");
    String thread = thread(mia, account("Ann", "ann"));
    MainActivity activity = controller(mia).setup().get();
    // Recording needs RECORD_AUDIO, granted up front so no permission prompt appears.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    View root = activity.getWindow().getDecorView();
    openChat(root, "Ann");
    // The first pass discards the take with the negative button and the second sends it with the
    // positive one, so the server must end with exactly one message.
    for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
      Views.tap(root, "Media, voice and bill options");
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      assertEquals("Recording voice note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
      // The recording is found by its voice- prefix in the cache folder and given 2,048 bytes so
      // the take is not empty. After either button, the cache folder must be empty again.
      File[] takes = activity.getCacheDir().listFiles((folder, name) -> name.startsWith("voice-"));
      try (FileOutputStream output = new FileOutputStream(takes[0])) {
        output.write(new byte[2048]);
      }
      press(button);
      Views.await(() -> activity.getCacheDir().listFiles().length == 0);
    }
    Views.await(() -> Views.text(root, "Play voice note") != null);
    assertEquals(1, call(mia, "GET", "/api/threads/" + thread + "/messages", null)
        .getJSONArray("messages").length());
  }

  @Test public void opensPhotosAndHandsVideoAndVoiceToThePlayers() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    String thread = thread(ann, mia);
    String[][] media = {{"image", "image/png"}, {"video", "video/mp4"}, {"voice", "audio/mp4"}};
    Map<String, String> uploads = new HashMap<>();
    for (String[] item : media) {
      // Uploads the same PNG bytes under each MIME type, then posts a message of the matching kind
      // that points at the upload id.
      File file = File.createTempFile("media", ".bin");
      Files.write(file.toPath(), png());
      String upload = new Api(ann.getString("token")).upload(file, item[1]).getString("id");
      uploads.put(item[0], upload);
      call(ann, "POST", "/api/threads/" + thread + "/messages",
          new JSONObject().put("kind", item[0]).put("upload", upload));
    }
    View root = launch(mia);
    openChat(root, "Ann");

    Views.click(root, "Open photo");
    Views.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // The photo dialog must show a decoded image.
    assertNotNull(Views.first(dialog(), ImageView.class).getDrawable());
    press(AlertDialog.BUTTON_POSITIVE);

    Api api = new Api(mia.getString("token"));
    Views.click(root, "Play video");
    VideoView video = Views.first(dialog(), VideoView.class);
    // The video player must get the media URL built by Api.url and the bearer header from
    // Api.headers, both read from VideoView's private fields.
    assertEquals(Uri.parse(api.url("/api/media/" + uploads.get("video"))),
        ReflectionHelpers.getField(video, "mUri"));
    assertEquals(api.headers(), ReflectionHelpers.getField(video, "mHeaders"));
    press(AlertDialog.BUTTON_POSITIVE);

    // ShadowMediaPlayer plays only sources it has been told about. Registering the voice URL with
    // its headers, a 1,000 ms duration and no preparation delay lets playback start and the dialog
    // show "Playing".
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
        Uri.parse(api.url("/api/media/" + uploads.get("voice"))), api.headers()),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    Views.click(root, "Play voice note");
    Views.await(() -> "Playing".equals(String.valueOf(
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
  }

  @Test public void notificationOpensItsChatAndNoneShowsForTheOpenChat() throws Exception {
    JSONObject mia = account("Mia", "mia");
    thread(mia, account("Ann", "ann"));
    String thread = thread(mia, account("Ben", "ben"));
    ActivityController<MainActivity> controller = controller(mia).setup();
    View root = controller.get().getWindow().getDecorView();
    // The pushed thread is one of two chats in the inbox, so opening it from the notification
    // picks the right one.
    Views.await(() -> Views.text(root, "Ben") != null);
    Views.tap(root, "Account and settings");
    // The neutral button of the account dialog must show the "unavailable" toast in this setup.
    press(AlertDialog.BUTTON_NEUTRAL);
    assertEquals("Push notifications are unavailable in this build.",
        ShadowToast.getTextOfLatestToast());

    PushService push = Robolectric.setupService(PushService.class);
    // handleIntent turns the RECEIVE intent's extras into the push data that PushService reads:
    // thread, title and body.
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("thread", thread).putExtra("title", "Ben").putExtra("body", "Lunch?");
    push.handleIntent(message);
    NotificationManager notifications = push.getSystemService(NotificationManager.class);
    // The notification's PendingIntent carries the intent PushService built, and delivering it as
    // a new intent must open that chat.
    Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
        .getSavedIntent();
    controller.newIntent(tap);
    Views.await(() -> Views.text(root, "Say hi to Ben") != null);

    // With that chat now open, the same push must post nothing.
    notifications.cancelAll();
    push.handleIntent(message);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test public void registersTheDeviceWhenItsTokenArrivesAfterTheAppLeftTheScreen()
      throws Exception {
    JSONObject mia = account("Mia", "mia");
    // A fresh, uncompleted task, so the token stays pending until the test sets it.
    Tokens.lookup = new TaskCompletionSource<>();
    // Firebase finds component registrars through the metadata of ComponentDiscoveryService. This
    // service entry makes it load the messaging and installations registrars together with Tokens.
    ServiceInfo discovery = new ServiceInfo();
    discovery.packageName = RuntimeEnvironment.getApplication().getPackageName();
    discovery.name = ComponentDiscoveryService.class.getName();
    discovery.metaData = new Bundle();
    for (Class<?> registrar : List.of(FirebaseMessagingRegistrar.class,
        FirebaseInstallationsRegistrar.class, Tokens.class)) {
      discovery.metaData.putString("com.google.firebase.components:" + registrar.getName(),
          ComponentRegistrar.class.getName());
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(discovery);
    FirebaseApp firebase = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(),
        new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key")
            .setProjectId("brimelia").build());
    try {
      // The activity is set up, paused and stopped before the token arrives, so registration must
      // still happen after the app has left the screen.
      controller(mia).setup().pause().stop();
      Tokens.lookup.setResult("device-1");
      // The server must record the device token against the session's token.
      Views.await(() -> "device-1".equals(server.device(mia.optString("token"))));
    } finally {
      // Deletes the FirebaseApp so that later tests do not find it already initialized.
      firebase.delete();
    }
  }

  /** Firebase's token lookup, answered by the test in place of Play services. */
  public static final class Tokens implements ComponentRegistrar, FirebaseInstanceIdInternal {
    /**
     * Static because Firebase creates the registrar instance itself; the test reaches the pending
     * task through this field.
     */
    static TaskCompletionSource<String> lookup;

    @Override public List<Component<?>> getComponents() {
      return List.of(Component.of(this, FirebaseInstanceIdInternal.class));
    }

    @Override public String getId() { return "device"; }
    @Override public String getToken() { return null; }
    /**
     * The token arrives only when the test completes `lookup`.
     */
    @Override public Task<String> getTokenTask() { return lookup.getTask(); }
    @Override public void deleteToken(String sender, String scope) {}
    @Override public void addNewTokenListener(NewTokenListener listener) {}
  }
}
