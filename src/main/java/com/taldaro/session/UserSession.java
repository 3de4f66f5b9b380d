/*
 * Keeps the signed-in user's id and other string values in the private "Users" preferences file.
 * The id is also cached in a static field, so repeated reads skip the file. setUserId, put and
 * putAll all update the cache when they write the user_id key, and get sends that key through
 * getUserId, which keeps cache and file in step. The logged-in flag lives only in memory and is
 * never persisted.
 */
package com.taldaro.session;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSession {
  public static final String USER_ID_KEY = "user_id";
  public static final String PREFS_NAME = "Users";
  /**
   * Null means the id is either not loaded yet or absent from the file; when it is absent, each
   * getUserId call reads the file again.
   */
  private static String userId;
  private static boolean loggedIn;

  public static void clear(Context context) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    // Removes every key in the file, not only the user id; the in-memory logged-in flag is left as
    // it is.
    editor.clear();
    editor.apply();
    userId = null;
  }

  public static String getUserId(Context context) {
    if (userId == null) {
      userId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .getString(USER_ID_KEY, null);
    }
    return userId;
  }

  public static String get(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return USER_ID_KEY.equals(key) ? getUserId(context) : prefs.getString(key, null);
  }

  public static boolean isLoggedIn() {
    return loggedIn;
  }

  public static void setUserId(Context context, String id) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(USER_ID_KEY, id);
    editor.apply();
    userId = id;
  }

  public static void put(Context context, String key, String value) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.apply();
    if (USER_ID_KEY.equals(key)) {
      userId = value;
    }
  }

  public static void putAll(Context context, String[] keys, String[] values) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

    // Null arrays or a length mismatch write nothing, though the empty editor is still applied.
    if (keys != null && values != null && keys.length == values.length) {
      for (int i = 0, size = keys.length; i < size; i++) {
        editor.putString(keys[i], values[i]);
        if (USER_ID_KEY.equals(keys[i])) {
          userId = values[i];
        }
      }
    }
    editor.apply();
  }

  public static void setLoggedIn(boolean isLoggedIn) {
    loggedIn = isLoggedIn;
  }
}
