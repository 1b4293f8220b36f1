package com.brimelia.app;

import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** Finds views by what a person sees, and waits for the app's background work. */
final class Views {
  private Views() {}

  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
    if (root instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        found.addAll(all(group.getChildAt(index), type));
      }
    }
    return found;
  }

  static <T extends View> T first(View root, Class<T> type) {
    List<T> found = all(root, type);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The shown text view whose text contains `wanted`, or null. */
  static TextView text(View root, String wanted) {
    for (TextView view : all(root, TextView.class)) {
      if (!(view instanceof EditText) && view.getText().toString().contains(wanted)) return view;
    }
    return null;
  }

  static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    for (TextView view : all(root, TextView.class)) {
      if (!(view instanceof EditText)) texts.add(view.getText().toString());
    }
    return texts;
  }

  static EditText field(View root, String hint) {
    for (EditText field : all(root, EditText.class)) {
      if (hint.contentEquals(field.getHint())) return field;
    }
    return null;
  }

  static View described(View root, String description) {
    for (View view : all(root, View.class)) {
      if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    }
    fail("No view described as " + description);
    return null;
  }

  static void click(View root, String label) {
    TextView view = text(root, label);
    if (view == null) fail("No view shows " + label + " in " + texts(root));
    View target = view;
    while (!target.isClickable() && target.getParent() instanceof View parent) target = parent;
    target.performClick();
    idle();
  }

  /** Clicks the view described as `description`, as a person taps an icon. */
  static void tap(View root, String description) {
    described(root, description).performClick();
    idle();
  }

  static void type(View root, String hint, String value) {
    EditText field = field(root, hint);
    if (field == null) fail("No field " + hint);
    field.setText(value);
  }

  static void idle() {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper 20 ms on, so the app's short delays pass and its 30 s poll does not. */
  static void step() {
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Runs the main looper until `done` holds, as the app's requests finish on their own thread. */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      step();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("Timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
    }
  }
}
