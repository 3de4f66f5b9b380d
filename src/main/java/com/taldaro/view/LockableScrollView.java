/*
 * Lets callers freeze scrolling through four independent flags. Scrolling works only while it is
 * enabled and the zoom, drawing and child-drag flags are all false. Both touch entry points check
 * the same rule, so a locked view neither takes touches from its children nor scrolls from touches
 * it receives.
 */
package com.taldaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that scrolls only while scrolling is enabled and no zoom, drawing or child drag is
 * going on.
 */
public class LockableScrollView extends ScrollView {
    private boolean scrollEnabled = true;
    private boolean zoom;
    private boolean drawing;
    private boolean childDragging;

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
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

    private boolean canScroll() {
        return scrollEnabled && !zoom && !drawing && !childDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the && skips ScrollView's handler, so the touch is not intercepted and
        // stays with the children.
        return canScroll() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll() && super.onTouchEvent(ev);
    }
}
