/*
 * End-to-end tests of sign-up, sign-in, the inbox, new chats, text, sticker and bill messages, and
 * sign-out, run on MainActivity under Robolectric against the server that ServerTest starts. Each
 * test creates its accounts and threads through the server's HTTP API and launches the app with a
 * saved session or none. It then acts through view labels and waits with Views.await for the
 * screen to change. Calls made as the other account check that what the app did reached the
 * server.
 */
package com.brimelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatJobsTest extends ServerTest {
  @Test public void createsAnAccountAndKeepsTheFormOnAShortPassword() {
    View root = launch(null);
    Views.click(root, "Create an account");
    Views.type(root, "Display name", "Mia Park");
    Views.type(root, "Handle", "mia");
    // A password under 10 characters must be refused while the sign-up form stays on screen, which
    // the display-name field still being present confirms.
    Views.type(root, "Password", "short");
    Views.click(root, "Create account");
    Views.await(() -> Views.text(root, "Passwords need at least 10 characters.") != null);
    assertNotNull(Views.field(root, "Display name"));

    Views.type(root, "Password", "long enough now");
    Views.click(root, "Create account");
    Views.await(() -> Views.text(root, "@mia") != null);
    assertNotNull(Views.text(root, "Chats"));
  }

  @Test public void signsInKeepsTheSessionAndLeavesAnUnknownOne() throws Exception {
    account("Mia", "mia");
    View root = launch(null);
    Views.type(root, "Handle", "mia");
    Views.type(root, "Password", "wrong password");
    Views.click(root, "Sign in");
    Views.await(() -> Views.text(root, "don’t match") != null);

    Views.type(root, "Password", "correct horse");
    Views.click(root, "Sign in");
    Views.await(() -> Views.text(root, "@mia") != null);

    // A second launch with no session passed reads the session that the sign-in saved, so it opens
    // straight on the inbox.
    View restarted = launch(null);
    assertNotNull(Views.text(restarted, "@mia"));
    assertNull(Views.text(restarted, "Welcome back"));

    // A session whose token the server does not know must send the app back to the sign-in screen.
    JSONObject stale = new JSONObject().put("id", "u9").put("name", "Old").put("handle", "old")
        .put("token", "no-longer-known");
    View signedOut = launch(stale);
    Views.await(() -> Views.text(signedOut, "Welcome back") != null);
  }

  @Test public void inboxShowsPreviewsBadgeAndFilters() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    JSONObject ben = account("Ben", "ben");
    // The bill from the third account is posted last, so its thread must be listed first; the text
    // that the signed-in account sent shows with a "You: " prefix.
    say(mia, thread(mia, ann), "See you");
    call(ben, "POST", "/api/threads/" + thread(ben, mia) + "/messages", new JSONObject()
        .put("kind", "bill").put("body", new JSONObject()
            .put("title", "Dinner").put("total", 3000).put("currency", "EUR")));
    View root = launch(mia);
    Views.await(() -> Views.text(root, "Split · Dinner") != null);
    List<String> texts = Views.texts(root);
    assertTrue(texts.indexOf("Ben") < texts.indexOf("Ann"));
    // The unread badge "1" sits two texts after the bill preview and appears only once, because
    // the signed-in account's own message adds no badge to the other thread.
    assertEquals(texts.indexOf("Split · Dinner") + 2, texts.indexOf("1"));
    assertTrue(texts.contains("You: See you"));
    assertEquals(1, texts.stream().filter("1"::equals).count());

    // The search matches part of a name ("an"), and a query that matches no chat shows the
    // empty-state text.
    Views.type(root, "Search your chats", "an");
    assertNotNull(Views.text(root, "Ann"));
    assertNull(Views.text(root, "Ben"));
    Views.type(root, "Search your chats", "zoe");
    assertNotNull(Views.text(root, "No matching chats"));
  }

  @Test public void opensANewChatByHandle() throws Exception {
    JSONObject mia = account("Mia", "mia");
    account("Ann", "ann");
    View root = launch(mia);
    Views.click(root, "+ New chat");
    // The handle is typed with its @ prefix. An unknown handle must raise a toast and leave the
    // dialog open for another try.
    Views.type(dialog(), "Friend’s @handle", "@nobody");
    press(AlertDialog.BUTTON_POSITIVE);
    Views.await(() -> "No one has the handle @nobody.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    Views.type(dialog(), "Friend’s @handle", "@ann");
    press(AlertDialog.BUTTON_POSITIVE);
    Views.await(() -> Views.text(root, "Say hi to Ann") != null);
    assertNotNull(Views.text(root, "@ann"));
  }

  @Test public void sendsATextThatTheFriendSees() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    String thread = thread(mia, ann);
    View root = launch(mia);
    openChat(root, "Ann");
    // Tapping send on an empty field must post nothing: the friend later sees exactly one message.
    Views.tap(root, "Send message");
    Views.type(root, "Message", "Hello Ann");
    Views.tap(root, "Send message");
    Views.await(() -> Views.text(root, "Hello Ann") != null);
    // The message field must be cleared after a send.
    assertEquals("", Views.field(root, "Message").getText().toString());
    assertEquals(1, call(ann, "GET", "/api/threads/" + thread + "/messages", null)
        .getJSONArray("messages").length());
    JSONObject inbox = call(ann, "GET", "/api/threads", null).getJSONArray("threads").getJSONObject(0);
    assertEquals("Hello Ann", inbox.getString("body"));
  }

  @Test public void sendsASticker() throws Exception {
    JSONObject mia = account("Mia", "mia");
    thread(mia, account("Ann", "ann"));
    View root = launch(mia);
    openChat(root, "Ann");
    Views.tap(root, "Stickers");
    Views.tap(dialog(), "Fire");
    Views.await(() -> Views.text(root, "🔥") != null);
  }

  @Test public void splitsABillAndSettlesItForBoth() throws Exception {
    JSONObject mia = account("Mia", "mia");
    JSONObject ann = account("Ann", "ann");
    thread(mia, ann);
    View root = launch(mia);
    openChat(root, "Ann");
    Views.tap(root, "Split a bill");
    View form = dialog();
    EditText amount = Views.field(form, "Total paid");
    // The form is refused twice before it is accepted. An amount without a title fails, and so
    // does a title with a three-decimal amount (1.005); each shows the field error. A comma
    // decimal (12,50) is accepted and split in half, 6.25 each.
    Views.type(form, "Total paid", "12.50");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Enter a title and a valid amount.", String.valueOf(amount.getError()));
    // Clearing the error makes the next assertion see a freshly set error, not the one left from
    // this press.
    amount.setError(null);
    Views.type(form, "What was it for?", "Pizza");
    Views.type(form, "Total paid", "1.005");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Enter a title and a valid amount.", String.valueOf(amount.getError()));
    Views.type(form, "Total paid", "12,50");
    press(AlertDialog.BUTTON_POSITIVE);
    Views.await(() -> Views.text(root, "Their share") != null);
    assertTrue(Views.text(root, "Total").getText().toString().contains("12.50"));
    assertTrue(Views.text(root, "Their share").getText().toString().contains("6.25"));

    View theirs = launch(ann);
    openChat(theirs, "Mia");
    Views.await(() -> Views.text(theirs, "Your share") != null);
    assertTrue(Views.text(theirs, "Your share").getText().toString().contains("6.25"));
    // The friend sees the bill as their share and gets no settle button. Settling by the poster
    // must then show as settled on both screens.
    assertNull(Views.text(theirs, "Mark settled"));

    Views.click(root, "Mark settled");
    press(AlertDialog.BUTTON_POSITIVE);
    Views.await(() -> Views.text(root, "Bill split · Settled") != null);
    Views.await(() -> Views.text(theirs, "Bill split · Settled") != null);
  }

  @Test public void backReturnsToTheInboxAndSignOutEndsTheSession() throws Exception {
    JSONObject mia = account("Mia", "mia");
    thread(mia, account("Ann", "ann"));
    // Built through controller() so the test can call onBackPressed on the activity itself.
    MainActivity activity = controller(mia).setup().get();
    View root = activity.getWindow().getDecorView();
    openChat(root, "Ann");
    activity.onBackPressed();
    assertNotNull(Views.text(root, "+ New chat"));

    Views.tap(root, "Account and settings");
    // Confirming in the account dialog signs out, after which the old token must get a 401 from
    // the server.
    press(AlertDialog.BUTTON_POSITIVE);
    Views.await(() -> Views.text(root, "Welcome back") != null);
    try {
      call(mia, "GET", "/api/threads", null);
      throw new AssertionError("The old token still works");
    } catch (Api.Failure failure) {
      assertEquals(401, failure.status);
    }
  }
}
