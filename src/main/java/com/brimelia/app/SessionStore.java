/*
 * Persists the session JSON as one string in a private preferences file. load() returns null when
 * nothing is stored or the stored text is not valid JSON, and save(null) removes the entry.
 */
package com.brimelia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the signed-in session (`id`, `name`, `handle`, `token`) across restarts. */
final class SessionStore {
  private static final String FILE = "session";
  private static final String KEY = "session";

  private SessionStore() {}

  static JSONObject load(Context context) {
    String saved = preferences(context).getString(KEY, null);
    if (saved == null) return null;
    try {
      return new JSONObject(saved);
    } catch (JSONException unreadable) {
      return null;
    }
  }

  /** Stores the session; null clears it. */
  static void save(Context context, JSONObject session) {
    SharedPreferences.Editor editor = preferences(context).edit();
    if (session == null) editor.remove(KEY);
    else editor.putString(KEY, session.toString());
    // commit() writes to disk before returning, rather than in the background as apply() does.
    editor.commit();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }
}
