/*
 * Forwards tracking calls to one static Listener, but only after init has stored it and decided,
 * once, whether tracking is available. Before init, or when tracking is unavailable, every call
 * does nothing.
 */
package com.taldaro.tracking;

import android.content.Context;

import com.taldaro.StoragePaths;

public class Reporter {


    private static boolean enabled;
    private static final boolean DEBUG = false;
    private static Listener listener;

    /**
     * enabled is fixed here and is not recomputed by later calls.
     */
    public static void init(Context context, Listener listener) {
        enabled = isAvailable(context);
        Reporter.listener = listener;
    }

    public static void start(Context context) {
        if (listener != null && enabled) {
            listener.onStart(context);
        }
    }

    public static void trackEvent(Context context, String category, String action) {
        if (listener != null && enabled) {
            listener.onEvent(context, category, action);
        }
    }

    /**
     * True only when StoragePaths reports app mode 200; an ExceptionInInitializerError from that
     * lookup is swallowed and yields false.
     */
    public static boolean isAvailable(Context context) {
        boolean appMode = false;
        try {
            return (StoragePaths.getAppMode(context)) == 200;
        } catch (ExceptionInInitializerError e) {
        }

        return appMode;
    }

    public static void stop(Context context) {
        if (listener != null && enabled) {
            listener.onStop(context);
        }
    }

    public static void reportError(Exception exception) {
        if (listener != null && enabled) {
            listener.onError(exception);
        }
    }
}
