/*
 * Keeps per-user, per-book sync state in the private "synchronizer" preferences: the last sync
 * timestamp and the ETag of the last uploaded backup. Keys join a prefix, the user id and the book
 * id with no separator, so user "u1" and book "b2" give "etag_u1b2".
 */
package com.taldaro.sync;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SyncPrefs {

    private static final String PREFS_NAME = "synchronizer";
    private static final String TIMESTAMP_PREFIX = "timestamp_";
    private static final String ETAG_PREFIX = "etag_";

    public static final int MODE_PRIMARY = 100;
    public static final int MODE_SECONDARY = 102;
    public static final int MODE_MERGE = 103;

    public static String getEtag(Context context, String userId, String bookId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(ETAG_PREFIX + userId + bookId, null);
    }

    /** Stored sync timestamp (epoch ms); -1 if none. */
    public static long getSyncTimestamp(Context context, String userId, String bookId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(TIMESTAMP_PREFIX + userId + bookId, -1);
    }

    /**
     * True when a sync time was recorded but no ETag was, as after SyncManager saves state with a
     * null etag when there is no network or an upload fails.
     */
    public static boolean isUnsynced(Context context, String userId, String bookId) {
        return getSyncTimestamp(context, userId, bookId) > 0 && getEtag(context, userId, bookId) == null;
    }

    public static void saveSyncState(Context context, String userId, String bookId, long timestamp, String etag) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(TIMESTAMP_PREFIX + userId + bookId, timestamp);
        // Storing a null etag removes the key, so getEtag then returns null.
        editor.putString(ETAG_PREFIX + userId + bookId, etag);
        editor.apply();
    }
}
