/*
 * Reports free space on the data partition and on external storage, and builds a base folder path
 * on shared external storage.
 */
package com.taldaro.device;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space and storage roots.
 */
public class StorageUtils {

    /**
     * Free bytes on the data partition.
     */
    public static long getDataFreeSpace() {
        // getAvailableBytes counts only the blocks apps may use, which excludes space the system
        // reserves.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Usable bytes where the app's external files live.
     */
    public static long getExternalUsableSpace(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not available, and that case
        // reports 0 bytes.
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /**
     * Base folder for items kept on external storage, ending in "/" (ids are appended directly).
     */
    public static String getExternalStoragePath(Context context) {
        // The result is "<external root>/<package name>/", which is not the same directory that
        // getExternalUsableSpace measures.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/";
    }
}
