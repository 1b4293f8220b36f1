/*
 * Runs two Robolectric tests of the app. The first drives MainActivity from its sign-in screen to
 * account creation, using the Views helpers to find and click views. The second hands a push
 * message to the app's messaging service and checks the notification it posts and where a tap on
 * it leads.
 */
package com.brimelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void opensOnSignInAndSwitchesToCreateAccount() {
    // setup() takes the activity through create, start and resume, so its views are laid out and
    // shown, which Views.all needs before it will return them.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    assertNotNull(Views.text(root, "Welcome back"));
    ImageView brand = Views.first(root, ImageView.class);
    assertNotNull(brand.getDrawable());
    // Views.click climbs to the nearest clickable ancestor of the matching text and then idles the
    // main looper, so the account screen is drawn before the next checks.
    Views.click(root, "New to Brimelia? Create an account");
    assertNotNull(Views.text(root, "Create your account"));
    assertNotNull(Views.field(root, "Display name"));
  }

  @Test public void pushMessageOpensItsThreadWhenTapped() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Finds the service through the MESSAGING_EVENT action in the app's manifest, and the cast
    // below fails unless it is a PushService.
    ResolveInfo found = app.getPackageManager().resolveService(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
    PushService service = (PushService) Robolectric.buildService(
        Class.forName(found.serviceInfo.name).asSubclass(Service.class)).create().get();
    service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("thread", "t1").putExtra("title", "Ada").putExtra("body", "Hello"));
    NotificationManager manager = service.getSystemService(NotificationManager.class);
    assertEquals(1, Shadows.shadowOf(manager).size());
    Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
    // The saved intent of the notification's pending intent is what a tap would start.
    Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("t1", tap.getStringExtra("thread"));
    assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Ada"));
  }
}
