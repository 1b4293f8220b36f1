/*
 * Receives data pushes and posts a notification that opens the pushed chat when tapped.
 * onMessageReceived() drops a push that has no thread or that is for the thread in
 * MainActivity.activeThread. It then makes sure the channel exists and keys both the PendingIntent
 * and the notification on the thread's hash code.
 */
package com.brimelia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Shows a notification for each new-message push, except for the chat open on screen. */
public final class PushService extends FirebaseMessagingService {
  static final String CHANNEL = "messages";

  /**
   * Creating a channel with an id that already exists does not add a second one, so this can run
   * before every notification.
   */
  static void createChannel(Context context) {
    context.getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH));
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String thread = data.get("thread");
    // A push for the chat currently on screen shows nothing.
    if (thread == null || thread.isEmpty() || thread.equals(MainActivity.activeThread)) return;
    createChannel(this);
    // SINGLE_TOP lets a MainActivity already at the top take the thread through onNewIntent
    // instead of a new instance.
    Intent open = new Intent(this, MainActivity.class)
        .putExtra("thread", thread)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code and the notification id both come from thread.hashCode(). A later push for
    // the same thread therefore replaces its notification, and FLAG_UPDATE_CURRENT refreshes the
    // extras of the same PendingIntent.
    PendingIntent tap = PendingIntent.getActivity(this, thread.hashCode(), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.brand)
        .setContentTitle(data.getOrDefault("title", "Brimelia"))
        .setContentText(data.getOrDefault("body", "New message"))
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build();
    getSystemService(NotificationManager.class).notify(thread.hashCode(), notification);
  }
}
