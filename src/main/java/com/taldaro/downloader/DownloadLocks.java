/*
 * Holds one partial wake lock and one high-performance Wi-Fi lock for a single download, acquired
 * and later released on the same instance. The wake lock is timed, so it lapses on its own if
 * release is never reached. Each release catches RuntimeException, so a failed release, including
 * one on a lock that was never created, only prints a stack trace.
 */
package com.taldaro.downloader;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class DownloadLocks {

    private static final String WAKE_LOCK_TAG = ":AppWakeLock";
    private static final String WIFI_LOCK_TAG = ":AppWifiLock";

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        // After 300000 ms the system drops the lock by itself.
        wakeLock.acquire(300000); // 5 minutes
    }

    public void acquireWifiLock(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG);
            wifiLock.acquire();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void releaseWifiLock() {
        try {
            wifiLock.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
