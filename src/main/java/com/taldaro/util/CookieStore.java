/*
 * Stores one cookie string under the key "cookie" in its own private preferences file, separate
 * from the session file. hasCookie is true for any stored value, even an empty string, and false
 * only when none was saved.
 */
package com.taldaro.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CookieStore {
  public static boolean hasCookie(Context context) {
    return getCookie(context) != null;
  }

  public static String getCookie(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
    return prefs.getString("cookie", null);
  }

  public static void setCookie(Context context, String cookieString) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences("cookie", Context.MODE_PRIVATE).edit();
    editor.putString("cookie", cookieString);
    editor.apply();
  }
}
