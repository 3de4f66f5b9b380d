/*
 * Makes a view draggable by registering itself as the view's touch listener. On down it records
 * the touch point and the view position; on each move it shifts the stored position by the finger
 * offset, clamps it to bounds and writes it back to the view. Subclasses override onDragStart and
 * onDragEnd around the base behaviour. bounds starts as an empty rect and only updateBounds fills
 * it. On up or cancel the event is consumed only when the position moved beyond touch slop, so a
 * tap still reaches click handling.
 */
package com.taldaro.viewer.media;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.taldaro.util.MathUtils;
import com.taldaro.viewer.PageLayout;

public abstract class DragTouchHandler implements View.OnTouchListener {

    private static final int STATE_IDLE = 1000;
    private static final int STATE_DRAGGING = 1001;

    private int state = STATE_IDLE;
    private View target;
    /**
     * Replaced in the constructor by the platform's scaled touch slop.
     */
    private int touchSlop = 30;

    private Rect bounds;
    private PointF position;
    private PointF previousPosition;
    private PointF touchDown;

    public DragTouchHandler(View view, int tx, int ty) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(view.getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
        touchDown = new PointF(-1f, -1f);

        position = new PointF(tx, ty);
        previousPosition = new PointF(tx, ty);
        bounds = new Rect();
        target = view;

        target.setOnTouchListener(this);
        // The view is placed at no less than 0,0, but position keeps the raw values, so a negative
        // tx stays in position until a drag starts.
        target.setX(Math.max(tx, 0));
        target.setY(Math.max(ty, 0));
    }

    /**
     * Compares the current position with the one saved at the previous check and then saves it. It
     * is called only on up or cancel, so it measures movement since the last gesture ended. With
     * slop 16, a 10 px drag returns false.
     */
    private boolean hasMoved() {
        boolean moved = Math.abs(position.x - previousPosition.x) > touchSlop
                || Math.abs(position.y - previousPosition.y) > touchSlop;
        previousPosition.x = position.x;
        previousPosition.y = position.y;
        return moved;
    }

    private void bringToFront(View child) {
        if (child != null) {
            ViewGroup parent = (ViewGroup) child.getParent();
            if (null != parent) {
                // Removing and re-adding the child puts it last in the parent's child list, so it
                // draws above its siblings.
                parent.removeView(child);
                parent.addView(child);
            }
        }
    }

    public void disableTouch() {
        if (null != target) {
            target.setOnTouchListener(null);
        }
    }

    public void enableTouch() {
        if (null != target) {
            target.setOnTouchListener(this);
        }
    }

    public float getPositionX() {
        return position.x;
    }

    public float getPositionY() {
        return position.y;
    }

    public PointF getPosition() {
        return position;
    }

    public void onDragEnd(MotionEvent event) {
        state = STATE_IDLE;
        touchDown = new PointF(-1f, -1f);
    }

    public void onDragStart(View view, MotionEvent event) {
        state = STATE_DRAGGING;
        touchDown.x = event.getX();
        touchDown.y = event.getY();
        position = new PointF(view.getX(), view.getY());
        bringToFront(view);
    }

    public void onDragMove(View view, MotionEvent event) {
        // -1,-1 marks that no down was recorded; the first move then uses its own point, so that
        // move adds zero.
        if (touchDown.x == -1 && touchDown.y == -1) {
            touchDown.x = event.getX();
            touchDown.y = event.getY();
        }

        // Event coordinates are relative to the view, which follows the finger, so each move adds
        // only the new offset from the down point.
        position.x += event.getX() - touchDown.x;
        position.y += event.getY() - touchDown.y;
        // Keeps the view inside bounds; with left 20, right 1000 and width 200, x stays between 20
        // and 800.
        position.x = MathUtils.clampFloat(bounds.left, position.x, bounds.right - target.getWidth());
        position.y = MathUtils.clampFloat(bounds.top, position.y, bounds.bottom - target.getHeight());

        view.setX(position.x);
        view.setY(position.y);
    }

    /**
     * Step 1 insets all sides, using PageLayout.offsetY horizontally and offsetX vertically. Step
     * 2 spans offsetX to offsetX plus height vertically, and horizontally either the offset span
     * or 0 to width. Any other step leaves bounds unchanged.
     */
    public void updateBounds(boolean aligned, int step, int width, int height) {
        switch (step) {
            case 1:
                bounds.left = PageLayout.offsetY;
                bounds.top = PageLayout.offsetX;
                bounds.right = width - PageLayout.offsetY;
                bounds.bottom = height - PageLayout.offsetX;
                return;
            case 2:
                bounds.top = PageLayout.offsetX;
                bounds.bottom = PageLayout.offsetX + height;

                if (aligned) {
                    bounds.left = PageLayout.offsetY;
                    bounds.right = PageLayout.offsetY + width;
                } else {
                    bounds.left = 0;
                    bounds.right = width;
                }
                return;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDragStart(v, event);
                v.setActivated(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Measured before onDragEnd so that the result decides whether the up is consumed;
                // returning false lets a tap become a click.
                boolean consume = hasMoved();

                if (state == STATE_DRAGGING) {
                    onDragEnd(event);
                }

                v.setActivated(false);
                return consume;
            case MotionEvent.ACTION_MOVE:
                if (state == STATE_DRAGGING) {
                    onDragMove(v, event);
                }
                break;
        }

        return false;
    }
}
