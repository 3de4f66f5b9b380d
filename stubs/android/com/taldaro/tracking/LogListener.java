// Stand-in for the app's analytics listener (the tracking service behind Reporter can't be had): it hands Reporter's calls to the log.
package com.taldaro.tracking;

import android.content.Context;
import android.util.Log;

/**
 * Writes what Reporter tracks to the system log.
 */
public class LogListener implements Listener {
    private static final String TAG = "Reporter";

    @Override
    public void onStart(Context context) {
        Log.i(TAG, "start " + context.getClass().getSimpleName());
    }

    @Override
    public void onStop(Context context) {
        Log.i(TAG, "stop " + context.getClass().getSimpleName());
    }

    @Override
    public void onEvent(Context context, String category, String action) {
        Log.i(TAG, "event " + category + " / " + action);
    }

    @Override
    public void onError(Exception exception) {
        Log.e(TAG, "error", exception);
    }
}
