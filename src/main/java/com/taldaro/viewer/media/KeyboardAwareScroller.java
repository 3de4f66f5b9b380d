/*
 * Moves a note view up when the window's visible frame shrinks below the page view height, as when
 * the soft keyboard opens, and animates it back when the frame grows again. onVisibleFrameChanged
 * reads the decor view's visible frame and acts only when its bottom has changed. scrolledUp makes
 * up and back alternate. The context must be an Activity.
 */
package com.taldaro.viewer.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.taldaro.util.ui.AnimationUtil;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.PageCache;

public class KeyboardAwareScroller {

    private Rect visibleFrame;
    private Rect lastFrame;
    private int offset = 0;
    private boolean scrolledUp = false;
    private View decorView;
    private NoteBaseView target;
    private Context context;

    public KeyboardAwareScroller(Context context, NoteBaseView view, int pad) {
        visibleFrame = new Rect();
        lastFrame = new Rect();
        this.offset = pad;
        decorView = ((Activity) context).getWindow().getDecorView();
        this.target = view;
        this.context = context;
    }

    private boolean canScrollUp() {
        return !scrolledUp && visibleFrame.bottom < PageLayout.viewHeight;
    }

    private boolean canScrollDown() {
        return scrolledUp && visibleFrame.bottom >= PageLayout.viewHeight;
    }

    /**
     * Finds the first ScrollView ancestor and uses its scroll; without one the offset is 0.
     */
    private int getScrollOffset() {
        if (null != target) {
            ViewParent parent = target.getParent();
            while (null != parent) {
                if (parent instanceof ScrollView) {
                    return ((ScrollView) parent).getScrollY();
                }
                parent = parent.getParent();
            }

        }
        return 0;
    }

    /**
     * Whether the bottom of the visible frame differs from the last recorded one.
     */
    private boolean isFrameChanged() {
        return visibleFrame.bottom != lastFrame.bottom;
    }

    private void scrollUp(float y, float tx) {
        int scrollOffset = getScrollOffset();
        int visibleFloor = visibleFrame.bottom;

        // Moves only if the view's y, adjusted by the scroll and the padding, falls below the
        // visible floor. For y 1500, scroll 0, padding 100 and floor 1200, 1600 > 1200, so the
        // target becomes 1100.
        if (y - scrollOffset + offset > visibleFloor) {
            int scroll = scrollOffset == 0 ? visibleFloor - offset : scrollOffset + 100;
            // While the page cache is paused, the target is the scroll plus PageLayout.offsetX
            // plus 35 instead.
            int targetY = PageCache.getInstance(context).isPaused() ? scrollOffset + PageLayout.offsetX + 35 : scroll;
            AnimationUtil.animateProperty(target, "y", 320, tx, targetY);
            scrolledUp = true;
        }
    }

    private void scheduleScroll(float x, float ty) {
        // The scroll and the frame are read when the delayed call runs, 60 ms later, not when it
        // is scheduled.
        target.postDelayed(() -> scrollUp(ty, x), 60L);
    }

    private void scrollBack(float sx, float ex) {
        AnimationUtil.animateProperty(target, "y", 320, sx, ex);
        scrolledUp = false;
    }

    public void onVisibleFrameChanged(float x, float ty) {
        // Only a collapsed note, or one already moved up, is handled.
        if (null != target && (target.isCollapsed() || scrolledUp)) {
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            if (isFrameChanged()) {
                // The new bottom is recorded before acting, so the same frame does not trigger a
                // second time.
                lastFrame.bottom = visibleFrame.bottom;
                if (canScrollUp()) {
                    scheduleScroll(x, ty);
                }
                if (canScrollDown()) {
                    scrollBack(x, ty);
                }
            }
        }
    }
}
