/*
 * Static helpers for read-aloud: choose the voice from the saved preference or the book default,
 * find page audio files for that voice, post next-page requests and hold a screen wake lock. The
 * voice and the SharedPreferences handle live in static fields shared by all callers. Each audio
 * lookup calls getVoice again, so a changed choice applies to the next page.
 */
package com.taldaro.viewer.read;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.event.VideoArgs;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class ReadAloudHelper {

    public static final String VOICE_GB = "GB";
    public static final String VOICE_US = "US";
    private static final String PREFS_NAME = "read_to_me";
    private static final String KEY_PRONOUNCE = "pronounce";
    private static final String WAKE_LOCK_TAG = "read_to_me";
    private static PowerManager.WakeLock wakeLock;
    private static String voice = VOICE_US;
    private static SharedPreferences prefs;

    /**
     * Acquires a bright-screen lock with no timeout; it stays held until releaseWakeLock runs.
     */
    public static void acquireWakeLock(Context context) {
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WAKE_LOCK_TAG);
        wakeLock.acquire();
    }

    /**
     * Step 1 wraps only the audio at page + 1; other steps add page + 2 as the second path, so the
     * gb and us fields then hold the two spread pages, not two voices.
     */
    public static ReadAudioSource getAudioSource(Context context, int step, int page) {
        if (step == 1) {
            return new ReadAudioSource(
                    page,
                    BookPageIndex.findAudioPath(page + 1, getVoice(context)));
        } else {
            return new ReadAudioSource(
                    page,
                    BookPageIndex.findAudioPath(page + 1, getVoice(context)),
                    BookPageIndex.findAudioPath(page + 2, getVoice(context)));
        }
    }

    /**
     * Returns US whenever English pronunciation is flagged, whatever the GB flag holds, and GB
     * otherwise.
     */
    public static String getDefaultVoice() {
        if (BookConfig.isEnglishPronunciation && BookConfig.isGbPronunciation) {
            return VOICE_US;
        } else if (BookConfig.isEnglishPronunciation && !BookConfig.isGbPronunciation) {
            return VOICE_US;
        }
        return VOICE_GB;
    }

    /**
     * Uses the same lookup as getAudioSource and returns true if either resolved path names an
     * existing file.
     */
    public static boolean hasAudio(Context context, int step, int page) {
        ReadAudioSource audioSource;
        if (step == 1) {
            audioSource = new ReadAudioSource(
                    page,
                    BookPageIndex.findAudioPath(page + 1, getVoice(context)));
        } else {
            audioSource = new ReadAudioSource(
                    page,
                    BookPageIndex.findAudioPath(page + 1, getVoice(context)),
                    BookPageIndex.findAudioPath(page + 2, getVoice(context)));
        }
        return audioSource.hasGbAudio() || audioSource.hasUsAudio();
    }

    /**
     * Posts a move to page + step only while that stays below totalPages, and other steps are
     * ignored. With 10 pages, step 2 from page 8 posts nothing.
     */
    public static void requestNextPage(int step, int page) {
        switch (step) {
            case 1:
                int nextPage = page + 1;
                if (nextPage < BookConfig.totalPages) {
                    EventBus.post(new VideoArgs.VideoPosition(nextPage, -1));
                }
                break;
            case 2:
                nextPage = page + 2;
                if (nextPage < BookConfig.totalPages) {
                    EventBus.post(new VideoArgs.VideoPosition(nextPage, -1));
                }
                break;
        }
    }

    public static String getVoice(Context context) {
        // The saved choice is read only with both voices offered, on every call, since a book
        // with one voice sets the cache to the default.
        if (BookConfig.isEnglishPronunciation && BookConfig.isGbPronunciation) {
            if (prefs == null) {
                prefs = context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
            }
            voice = prefs.getString(KEY_PRONOUNCE, getDefaultVoice());
        } else {
            voice = getDefaultVoice();
        }
        return voice;
    }

    /**
     * Updates the cached voice at once and saves it asynchronously with apply; the preferences
     * handle is opened lazily, as in getVoice.
     */
    public static void setVoice(Context context, String value) {
        voice = value;
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
        }
        prefs.edit()
                .putString(KEY_PRONOUNCE, value)
                .apply();
    }

    /**
     * WakeLock.release throws a RuntimeException when the lock is no longer held; it is logged,
     * and the field is cleared only after a successful release.
     */
    public static void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first caption whose Language equals the current voice ignoring case, or null
     * when none matches or the list is empty.
     */
    public static LObject findAudioByLanguage(Context context, ArrayList<LObject> captions) {
        String language = getVoice(context);
        for (LObject caption : captions) {
            String lang = caption.getValue("Language");
            if (lang != null && lang.equalsIgnoreCase(language)) {
                return caption;
            }
        }
        return null;
    }
}
