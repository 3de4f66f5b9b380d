/*
 * Pages through the crop pages of a FocusPagerAdapter and shrinks its own height in response to
 * bus events. fullLayerHeight is captured on the first size change and reset on a configuration
 * change. getLayerHeight subtracts quizOffset while locked and the top-minus-bottom margin
 * difference while a fly-in or video is shown; the lock and show methods flip these flags and
 * reapply the layout params. The view listens on the event bus only while attached, and it
 * republishes page selection as a PageCount event. setPageAdapter must come before paging or quiz
 * events, because they use the adapter and margins it sets.
 */
package com.taldaro.viewer.focus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.taldaro.event.EventBus;
import com.taldaro.view.LockableViewPager;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.res.R;

public class CropSlider extends LockableViewPager {
    private int layerTopMargin;
    private int layerBottomMargin;
    private int quizOffset;
    private boolean layerLocked = false;
    private boolean flyinShown = false;
    /**
     * -1 means not yet captured; onSizeChanged fills it once.
     */
    private int fullLayerHeight = -1;
    private FocusPagerAdapter pageAdapter;

    public CropSlider(Context viewContext, AttributeSet attrs) {
        super(viewContext, attrs);
    }

    /**
     * Example: full height 1500, quizOffset 400 while locked, top margin 120 and bottom margin 40
     * with a fly-in shown gives 1500 - 400 - 80 = 1020.
     */
    private int getLayerHeight() {
        int layerHeight = this.fullLayerHeight;

        if (this.layerLocked) {
            layerHeight -= this.quizOffset;
        }

        if (this.flyinShown) {
            layerHeight -= (this.layerTopMargin - this.layerBottomMargin);
        }
        return layerHeight;
    }

    private void lockLayer() {
        this.layerLocked = true;
        setLayoutParams(getLayerParams());
    }

    /**
     * The flag is set before getLayerParams, so the height shrinks by the same amount the top
     * margin adds, and the bottom edge stays where it was.
     */
    private void showFlyinMargin() {
        this.flyinShown = true;
        FrameLayout.LayoutParams lp = getLayerParams();
        lp.topMargin = this.layerTopMargin - this.layerBottomMargin;
        setLayoutParams(lp);
    }

    private void unlockLayer() {
        this.layerLocked = false;
        setLayoutParams(getLayerParams());
    }

    /**
     * Restores the margin-free height and puts the view back at the top.
     */
    private void hideFlyinMargin() {
        this.flyinShown = false;
        FrameLayout.LayoutParams lp = getLayerParams();
        lp.topMargin = 0;
        setLayoutParams(lp);
    }


    public boolean hasNextPage() {
        return getCurrentItem() + 1 < this.pageAdapter.getCount();
    }


    public boolean hasPreviousPage() {
        return getCurrentItem() > 0;
    }


    /**
     * The margins are read here, so they stay 0 until an adapter is set. Clearing the listeners
     * keeps repeated calls from stacking PageCount posts.
     */
    public void setPageAdapter(FocusPagerAdapter adapter) {
        this.layerTopMargin = (int) getResources().getDimension(R.dimen.topMargin);
        this.layerBottomMargin = (int) getResources().getDimension(R.dimen.bottomMargin);

        this.pageAdapter = adapter;
        setAdapter(this.pageAdapter);
        clearOnPageChangeListeners();

        addOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        EventBus.post(new ViewerState.PageCount(position));
                    }
                });
    }

    /**
     * Gives the FocusPage number of the current item, or -1 when the adapter has no page there.
     */
    public int getCurrentPage() {
        FocusPage cp = this.pageAdapter.getPage(getCurrentItem());
        return cp != null ? cp.pageNumber : -1;
    }


    /**
     * Changes and returns the view's own LayoutParams, which take effect only through
     * setLayoutParams; the parent must use FrameLayout params or the cast fails.
     */
    public FrameLayout.LayoutParams getLayerParams() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.height = getLayerHeight();
        return lp;
    }


    /**
     * Sets the height directly and ignores the lock and fly-in flags; -1 is MATCH_PARENT.
     */
    public void setLayerHeight(int newHeight) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.height = newHeight;
        setLayoutParams(lp);
    }


    public void goToNextPage() {
        if (hasNextPage()) {
            setCurrentItem(Math.min(getCurrentItem() + 1, this.pageAdapter.getCount() - 1));
        }
    }

    public void goToPreviousPage() {
        if (hasPreviousPage()) {
            setCurrentItem(Math.max(getCurrentItem() - 1, 0));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the height, the flags and the params to MATCH_PARENT lets the next
        // onSizeChanged capture the full height for the new screen. quizOffset is kept.
        if (this.fullLayerHeight > 0) {
            this.fullLayerHeight = -1;
            this.layerLocked = false;
            this.flyinShown = false;

            setLayerHeight(-1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onFlyinCloseRequested(VideoArgs.VideoEmpty event) {
        hideFlyinMargin();
    }

    @com.squareup.otto.Subscribe
    public void onFlyinRequested(VideoArgs.StringArray event) {
        showFlyinMargin();
    }

    @com.squareup.otto.Subscribe
    public void onFlyinVideoCloseRequested(VideoArgs.VisibilityFlag pageHolder) {
        hideFlyinMargin();
    }


    /**
     * The event id is the offset to subtract. On lock, the adapter resizes the current page using
     * the event value and the already reduced height; unlocking does no resize.
     */
    @com.squareup.otto.Subscribe
    public void onQuizAnswering(ViewerLayout.TripleInt sizeHolder) {
        this.quizOffset = sizeHolder.id;
        if (sizeHolder.flag) {
            lockLayer();
        } else {
            unlockLayer();
        }
        if (sizeHolder.flag) {
            this.pageAdapter.resizePage(getCurrentItem(), sizeHolder.value, getLayoutParams().height);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size is kept, so later sizes caused by the view's own shrinking do not
        // overwrite the full height.
        if (this.fullLayerHeight < 0) {
            this.fullLayerHeight = h;
        }
    }


    @com.squareup.otto.Subscribe
    public void onVideoPlayRequested(VideoArgs.VideoState videoHolder) {
        // A video uses the same top margin as a fly-in.
        showFlyinMargin();
    }
}
