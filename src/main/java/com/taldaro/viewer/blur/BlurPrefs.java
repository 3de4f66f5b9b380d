/*
 * Stores the viewer's blur switch as one boolean in its own shared-preferences file, reading true
 * until a value has been saved. It also defines a holder that carries that state as an object.
 */
package com.taldaro.viewer.blur;

import android.content.Context;
import android.content.SharedPreferences;

public class BlurPrefs {
	private static final String PREFS_NAME = "viewer_blur";
	private static final String KEY_BLURRING = "isBlurring";

	public static boolean isBlurring(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getBoolean(KEY_BLURRING, true);
	}

	public static void setBlurring(Context context, boolean isOn) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_BLURRING, isOn);
		// apply() writes in the background, and isBlurring sees the new value at once.
		editor.apply();
	}

	public static class BlurState {

		public boolean blurring;

		public BlurState(boolean isBlurring) {
			blurring = isBlurring;
		}
	}

}
