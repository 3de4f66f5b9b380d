/*
 * Callback set for lifecycle, event and error notifications; the lifecycle and event calls are
 * given an Android Context.
 */
package com.taldaro.tracking;

import android.content.Context;

public interface Listener {
    public void onStart(Context context);

    public void onStop(Context context);

    public void onEvent(Context context, String category, String action);

    public void onError(Exception exception);
}
