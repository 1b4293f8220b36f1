/*
 * Base class that gives every test a fresh chat server and an app to drive. Before each test the
 * server starts on a port the system chooses, and the SERVER property points Api at it. After each
 * test, every activity built through controller() is torn down, then the server stops and the
 * property is cleared. Static helpers create accounts, threads and messages over HTTP with Api,
 * open chats in the app and press dialog buttons.
 */
package com.brimelia.app;

import android.view.View;

import com.brimelia.stub.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app against the stand-in server in stubs/, started on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
  private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
  ChatServer server;

  @Before public void startServer() throws Exception {
    // Port 0 lets the system choose a free port, which port() reads back.
    server = ChatServer.start(0);
    System.setProperty(Api.SERVER, "http://localhost:" + server.port());
  }

  @After public void stopServer() {
    for (ActivityController<MainActivity> controller : launched) {
      controller.pause().stop().destroy();
    }
    server.stop();
    System.clearProperty(Api.SERVER);
  }

  static JSONObject account(String name, String handle) throws Exception {
    // Api(null) sends no Authorization header. The returned object, token included, also serves as
    // the session JSON for launch().
    return new Api(null).request("POST", "/api/register", new JSONObject()
        .put("name", name).put("handle", handle).put("password", "correct horse"));
  }

  /** Calls the server as `who`, through the app's own client. */
  static JSONObject call(JSONObject who, String method, String path, JSONObject body)
      throws Exception {
    return new Api(who.getString("token")).request(method, path, body);
  }

  static String thread(JSONObject who, JSONObject with) throws Exception {
    return call(who, "POST", "/api/threads", new JSONObject().put("handle", with.getString("handle")))
        .getString("id");
  }

  static void say(JSONObject who, String thread, String text) throws Exception {
    call(who, "POST", "/api/threads/" + thread + "/messages",
        new JSONObject().put("kind", "text").put("body", text));
  }

  ActivityController<MainActivity> controller(JSONObject session) {
    // The session is saved before the activity is built so that MainActivity finds it at startup.
    // A null session leaves whatever an earlier launch stored, which lets a relaunch stay signed
    // in.
    if (session != null) SessionStore.save(RuntimeEnvironment.getApplication(), session);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // Recorded so stopServer() can tear it down.
    launched.add(controller);
    return controller;
  }

  /** Starts the app with `session` stored (null: signed out), as a person opens it. */
  View launch(JSONObject session) {
    return controller(session).setup().get().getWindow().getDecorView();
  }

  /** Opens the chat with `name` from the inbox, once the inbox lists it. */
  static void openChat(View root, String name) {
    Views.await(() -> Views.text(root, name) != null);
    Views.click(root, name);
    // Waits until the loading text is gone, so callers see the loaded chat.
    Views.await(() -> Views.text(root, "Loading messages") == null);
  }

  static View dialog() {
    return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
  }

  static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    Views.idle();
  }
}
