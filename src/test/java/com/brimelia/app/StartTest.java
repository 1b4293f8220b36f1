package com.brimelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void opensOnSignInAndSwitchesToCreateAccount() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    assertNotNull(Views.text(root, "Welcome back"));
    ImageView brand = Views.first(root, ImageView.class);
    assertNotNull(brand.getDrawable());
    Views.click(root, "New to Brimelia? Create an account");
    assertNotNull(Views.text(root, "Create your account"));
    assertNotNull(Views.field(root, "Display name"));
  }

  @Test public void pushMessageOpensItsThreadWhenTapped() {
    PushService service = Robolectric.setupService(PushService.class);
    service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("thread", "t1").addData("title", "Ada").addData("body", "Hello").build());
    NotificationManager manager = service.getSystemService(NotificationManager.class);
    assertEquals(1, Shadows.shadowOf(manager).size());
    Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
    Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("t1", tap.getStringExtra("thread"));
    assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Ada"));
  }
}
