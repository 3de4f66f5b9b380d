/*
 * Stores one playback position per video path and returns it later, giving 0 for paths never
 * saved. A boolean resource picks the backing store on every call: private shared preferences,
 * which outlive the process, or a static in-memory map. That map lasts only as long as the
 * process, or until clearMemory replaces it.
 */
package com.taldaro.viewer.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldaro.viewer.res.R;

import java.util.HashMap;
import java.util.Map;

/*
 Remembers playback positions of videos, either in shared preferences or in memory.
 */
public class VideoHistory {

    private static final String PREFS_NAME = "videohistorian";
    private static Map<String, Integer> memoryHistory = new HashMap<>();


    public static int getPosition(Context c, String path) {
        if (c.getResources().getBoolean(R.bool.keepVideoHistory)) {
            SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sp.getInt(path, 0);
        } else {
            return getMemoryPosition(path);
        }
    }

    private static int getMemoryPosition(String path) {
        // A missing key gives 0, the same default the preferences branch uses.
        return memoryHistory.get(path) != null ? memoryHistory.get(path) : 0;
    }

    public static void clearMemory() {
        memoryHistory = new HashMap<>();
    }

    public static void savePosition(Context c, String path, int position) {
        if (c.getResources().getBoolean(R.bool.keepVideoHistory)) {
            SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(path, position);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getPosition right after sees the new value.
            editor.apply();
        } else {
            saveMemoryPosition(path, position);
        }
    }

    private static void saveMemoryPosition(String path, int position) {
        memoryHistory.put(path, position);
    }
}
