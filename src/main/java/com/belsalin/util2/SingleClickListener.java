/*
 * Drops any click arriving within 600 ms of the previous one and passes the rest on to
 * onSingleClick.
 */
package com.belsalin.util2;

import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    private static final long DEBOUNCE_INTERVAL = 600L;
    private long lastClickTime = 0;

    @Override
    public final void onClick(View view) {
        long now = System.currentTimeMillis();
        long diff = now - lastClickTime;
        // Updated even for dropped clicks, so taps every 500 ms keep being dropped after the
        // first.
        lastClickTime = now;
        if (diff > DEBOUNCE_INTERVAL) {
            onSingleClick(view);
        }
    }

    public abstract void onSingleClick(View view);
}
