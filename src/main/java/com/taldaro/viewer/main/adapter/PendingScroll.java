/*
 * Holds one deferred vertical scroll: begin records the offsets, setScrollView picks the target,
 * and applyScroll queues resetScroll on that view. resetScroll scrolls by deltaY once and then
 * detaches the view, so later calls do nothing.
 */
package com.taldaro.viewer.main.adapter;

import android.os.Handler;

import com.taldaro.view.LockableScrollView;

public class PendingScroll {
    private static final int DELAY_MS = 48;

    public int deltaY = -1;
    public int startY = -1;
    public boolean pending = false;
    public LockableScrollView scrollView = null;

    public boolean isPending() {
        return pending;
    }

    public void postDeferred(Runnable runnable) {
        // Needs a Looper on the calling thread; the runnable runs after 48 ms.
        new Handler().postDelayed(runnable, DELAY_MS);
    }

    public void applyScroll() {
        if (scrollView != null) {
            scrollView.post(this::resetScroll);
        }
    }

    public void begin(int startY, int deltaY) {
        this.pending = true;
        this.startY = startY;
        this.deltaY = deltaY;
    }

    public void setScrollView(LockableScrollView scrollView) {
        this.scrollView = scrollView;
    }

    // Applies the stored vertical offset once, then clears the pending state.
    private void resetScroll() {
        if (scrollView == null) {
            return;
        }
        scrollView.scrollBy(0, deltaY);
        // deltaY is kept; only the view, the flag and startY are reset.
        scrollView = null;
        pending = false;
        startY = -1;
    }
}
