/*
 * Drag handler that sets its bounds once from PageCache display settings and, when a drag ends,
 * converts the view position into scaled page coordinates and stores it for the note
 * asynchronously. The callback runs before the base drag start and after the base drag end.
 * Timings.Paused is posted when a drag starts and Timings.Started when it ends.
 */
package com.taldaro.viewer.media;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.taldaro.database.NoteDao;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.PageCache;

public class PositionDragHandler extends DragTouchHandler {

    private long pageId;
    private int pageType;
    private DragCallback callback;
    private Context context;

    public PositionDragHandler(Context context, View view, int type, long id, int tx, int ty) {
        super(view, tx, ty);
        this.context = context;
        this.pageId = id;
        this.pageType = type;
        applyViewerSettings(context);
    }

    private void applyViewerSettings(Context context) {
        PageCache pageCache = PageCache.getInstance(context);
        int align = pageCache.getAlignedCurrent();
        int step = pageCache.getPageStep();
        int width = pageCache.getDisplayWidth();
        int height = pageCache.getDisplayHeight();
        // The horizontal bounds use offsets only when this page type equals the currently aligned
        // one; they are read at construction, so later setting changes are not seen.
        updateBounds(pageType == align, step, width, height);
    }

    @Override
    public void onDragEnd(MotionEvent event) {
        super.onDragEnd(event);
        // Padding and offset are removed before scaling, so the stored values do not depend on the
        // on-screen layout. Every down starts a drag, so even a tap saves the position here.
        int adjustX = PageLayout.subtractPadding(context, pageType, getPositionX());
        int adjustY = PageLayout.removeOffsetFloat(getPositionY());
        int scalableX = PageLayout.scaleIntToPixels(adjustX);
        int scalableY = PageLayout.scaleIntToPixelsAlt(adjustY);

        if (null != callback) {
            callback.onDragEnded();
        }

        NoteDao.getInstance(context).updatePositionAsync(BookConfig.bookId, pageId, scalableX, scalableY);
        EventBus.post(new Timings.Started());
    }

    @Override
    public void onDragStart(View view, MotionEvent event) {
        // The callback runs before the base method marks the drag as started.
        if (callback != null) {
            callback.onDragStarted();
        }

        super.onDragStart(view, event);
        EventBus.post(new Timings.Paused());
    }

    public void setCallback(DragCallback callback) {
        this.callback = callback;
    }

    public interface DragCallback {
        void onDragEnded();

        void onDragStarted();
    }
}
