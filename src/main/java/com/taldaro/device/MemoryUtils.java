/*
 * Reads a device memory limit from ActivityManager.
 */
package com.taldaro.device;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory limits of the device.
 */
public class MemoryUtils {

    /**
     * Heap limit in MB for an app with largeHeap.
     */
    public static int getLargeMemoryClass2(Context context) {
        // This is the device's reported limit in megabytes, not the heap in use.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
    }
}
