package com.taldaro.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taldaro.database.LastPageDao;
import com.taldaro.session.UserSession;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.res.R;

/**
 * Detects idle timeout in the viewer and triggers a backup sync.
 *
 * After {@link #IDLE_TIMEOUT_MS} of no activity, saves the current page
 * and starts a sync. Resets via {@link #markActivity()}.
 *
 * Only active when {@link R.bool#idleSyncEnabled} is true.
 */
public class IdleTimer extends Handler {

    /** Idle threshold. */
    private static final int IDLE_TIMEOUT_MS = 2 * 60 * 1000;
    /** Check interval. */
    private static final int PING_INTERVAL_MS = 30 * 1000;

    private Context context;
    private boolean enabled;
    private boolean pinging = false;
    private boolean timedOut = false;
    private long lastActivityTime = -1;

    public IdleTimer(Context context) {
        this.context = context;
        enabled = context.getResources().getBoolean(R.bool.idleSyncEnabled);
    }

    /** Reset the idle timer (call this from any user interaction). */
    public void markActivity() {
        lastActivityTime = System.currentTimeMillis();
        timedOut = false;
    }

    /**
     * Repeated calls while pinging are ignored, so only one delayed-message chain runs. Starting
     * also counts as activity.
     */
    public void startPinging() {
        if (enabled && !pinging) {
            pinging = true;
            lastActivityTime = System.currentTimeMillis();
            sendMessageDelayed(Message.obtain(), PING_INTERVAL_MS);
        }
    }

    public void stopPinging() {
        pinging = false;
        // Removes every pending message, which ends the self-rescheduling chain.
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        // Fires at most once per idle stretch, because timedOut blocks repeats until markActivity.
        // With 30 s checks, the sync starts between 2 and 2.5 minutes after the last activity.
        if (enabled && !timedOut && System.currentTimeMillis() - lastActivityTime > IDLE_TIMEOUT_MS) {
            int page = PageCache.getInstance(context).getCurrentPage();
            String userId = UserSession.getUserId(context);

            LastPageDao.getInstance(context).savePage(BookConfig.bookId, page);
            SyncManager.syncInBackground(context, userId, BookConfig.bookId);

            timedOut = true;
        }

        // Reschedules every time, so checks continue until stopPinging.
        sendMessageDelayed(Message.obtain(), PING_INTERVAL_MS);
    }
}
