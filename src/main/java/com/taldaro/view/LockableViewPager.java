/*
 * Lets callers freeze page swipes through four independent flags. Paging works only while it is
 * enabled and the zoom, drawing and child-drag flags are all false. The flags are kept apart, so
 * clearing one cannot lift a lock held through another.
 */
package com.taldaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that swipes only while paging is enabled and no zoom, drawing or child drag is
 * going on.
 */
public class LockableViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private boolean zoom;
    private boolean drawing;
    private boolean childDragging;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    public void setChildDragging(boolean childDragging) {
        this.childDragging = childDragging;
    }

    private boolean canPage() {
        return pagingEnabled && !zoom && !drawing && !childDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the && keeps ViewPager's own handlers from seeing the event, so no drag can
        // start.
        return canPage() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canPage() && super.onTouchEvent(ev);
    }
}
