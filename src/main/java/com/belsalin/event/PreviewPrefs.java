/*
 * Reads and writes a purchase flag in the private preference file named preview.
 */
package com.belsalin.event;

import android.content.Context;
import android.content.SharedPreferences;

public class PreviewPrefs {
  private static final String PREVIEW_PREFS_NAME = "preview";
  private static final String PURCHASE_KEY = "purchase";

  /**
   * Loaded lazily by whichever method runs first, then shared by both.
   */
  private static SharedPreferences prefs;

  /**
   * 是否已購買
   */
  static public boolean isPurchased(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(PREVIEW_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Returns false when the flag was never stored.
    return prefs.getBoolean(PURCHASE_KEY, false);
  }

  /**
   * 設置購買標記
   *
   * @param b true表示已購買,false,表示還沒購買
   */
  static public void setPurchased(Context context, boolean b) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(PREVIEW_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // apply writes to disk asynchronously, but a later isPurchased sees the new value from memory
    // at once.
    prefs.edit().putBoolean(PURCHASE_KEY, b).apply();
  }

  public static class PreviewPrefsEmpty {}
  public static class PreviewPrefsStub {}
}
