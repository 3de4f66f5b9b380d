/*
 * Hosts the book pages and routes bitmaps, search, zoom, scrolling and pause/resume calls to
 * whichever pager (curl or slide) setPagingAnimation made current. While attached it listens on
 * the event bus. An opening panel sinks the page by animating its top margin down and pausing the
 * page cache, and a closing panel resets the position once answerFlags is zero. Answer-sheet and
 * word-search events shrink or restore its height instead. Touches are only observed, never
 * intercepted: one pointer feeds a tap and double-tap detector, and three or more feed a pinch
 * detector that opens the thumbnails. onFinishInflate must run before setPagingAnimation, which
 * must run before any pager-dependent call.
 */
package com.taldaro.viewer.main;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.navigation.Navigator;
import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.cache.BitmapLoader;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.TapEvents;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.event.ViewerSnapshot;
import com.taldaro.viewer.main.adapter.PageAdapter;
import com.taldaro.viewer.main.adapter.PageController;
import com.taldaro.viewer.main.curl.CurlPageController;
import com.taldaro.viewer.panel.PanelHelper;

import java.util.ArrayList;

public class BookContainer extends FrameLayout {
    public static final int SHEET_DURATION = 320;
    public static final int SINK_DURATION = 320;
    public static final int SINK_MARGIN = 60;

    /**
     * Bits OR-ed into answerFlags as panels open; the sink and reset paths act only while
     * answerFlags is 0.
     */
    private static final int ERASE_ANSWER = 0x10;
    private static final int ERASE_REFERENCE_VIDEO = 0x100;
    private static final int ERASE_REFERENCE_IMAGE = 0x1;

    private Context context;

    /**
     * A {@link BookPager} used to the container
     */
    private BookPager currentPager;

    /**
     * pager type for CURL mode
     */
    private CurlPageController pager;

    /**
     * pager type for SLIDE mode
     */
    private PageController slidePager;

    private int answerFlags = 0;
    private int savedHeight = 0;

    /**
     * Detector fed with touches of three or more pointers;
     * a pinch-in is handled in its listener's onScaleEnd.
     */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;


    public BookContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private long nextTime = 0;

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                int currentPage = PageCache.getInstance(context).getCurrentPage();
                // Getting smaller than 0.96 of the previous span counts as a pinch-in, and
                // nextTime limits opens to one per 500 ms: an open at time T blocks further opens
                // until after T+500.
                final float threshold = 0.96f;
                if (detector.getScaleFactor() < threshold && System.currentTimeMillis() > nextTime) {
                    nextTime = System.currentTimeMillis() + 500;
                    Navigator.openThumbnails(context);
                }
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                EventBus.post(new TapEvents.SingleTap());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Zoom is offered only in portrait and only when the visible height equals
                // PageLayout.viewHeight, meaning no sheet has shrunk the view; false is returned
                // even after zooming.
                final boolean landscapeOrientation = BookConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (landscapeOrientation) {
                    return false;
                }
                final boolean marginVisible = ScreenUtils.getVisibleHeight(context) == PageLayout.viewHeight;
                if (currentPager == null || !marginVisible) {
                    return false;
                }

                currentPager.zoomAt(event.getX(), event.getY());
                return false;
            }
        });

        // Each loaded bitmap goes to the pager current at that moment; bitmaps arriving before
        // setPagingAnimation are dropped.
        BitmapLoader.getInstance(context).addBitmapListener((index, bitmap) -> onBitmapLoaded(index, bitmap));
    }

    private void onBitmapLoaded(int answerIndex, Bitmap bitmap) {
        if (currentPager != null) {
            currentPager.setBitmap(answerIndex, bitmap);
        }
    }

    private void onLayoutAnimated(ValueAnimator animation) {
        int height = (int) animation.getAnimatedValue();
        setLayoutParam(height);
    }

    private int getSinkTo() {
        // For example, a panel width of 400, offsetX 40 and SINK_MARGIN 60 give a top margin of
        // 300.
        return PanelHelper.getPanelWidth(context) - PageLayout.offsetX - SINK_MARGIN;
    }

    private void onSlideAnimated(ValueAnimator animation) {
        // Frames apply only while the pager is still marked sunk, so a reset during the animation
        // stops further frames from moving the page; the height shrinks by the margin to keep the
        // bottom edge fixed, e.g. savedHeight 1000 and top 300 give height 700.
        if (currentPager != null && currentPager.isSunk()) {
            int top = (int) animation.getAnimatedValue();
            setTopMarginAndHeight(top, savedHeight - top);
        }
    }

    private void hideSheet(int dy) {
        // Expects currentPager to be set. When a sheet is shown, the height grows back by dy at
        // once, without animation, and the busy mark is cleared; if the page is then neither sunk
        // nor busy, margin and height return to full size.
        final boolean answerVisible = currentPager.isBusy();
        if (answerVisible) {
            setLayoutParam(getHeight() + dy);
            currentPager.setBusy(false);

        }

        if (!currentPager.isSunk() && !currentPager.isBusy()) {
            setTopMarginAndHeight(0, PageLayout.viewHeight);
        }
    }

    private void resetPosition() {
        // Acts only after every open panel has been closed; it then lifts a sunk page back to its
        // saved height, resumes the page cache and, when no sheet is showing, restores the full
        // view height.
        if (answerFlags == 0) {
            boolean isSunk = currentPager.isSunk();
            if (isSunk) {
                setTopMarginAndHeight(0, savedHeight);
                currentPager.setSunk(false);
                PageCache.getInstance(context).setPaused(false);
            }

            if (!currentPager.isSunk() && !currentPager.isBusy()) {
                setTopMarginAndHeight(0, PageLayout.viewHeight);
            }
        }
    }

    private void showSheet(int dy) {
        final boolean busy = currentPager.isBusy();
        // Ignored while a sheet is already shown, so repeated events cannot shrink the view twice.
        if (busy) return;

        // Animates the height from its current value down by dy over SHEET_DURATION, e.g. 1200 to
        // 900 for dy 300, while dy is stored as the pager's offset.
        ValueAnimator animation = ValueAnimator.ofInt(getHeight(), getHeight() - dy);
        animation.addUpdateListener(animation1 -> onLayoutAnimated(animation1));
        animation.setDuration(SHEET_DURATION)
                 .start();

        currentPager.setOffset(dy);
        currentPager.setBusy(true);
    }

    private void applyOffset(int offset) {
        currentPager.scrollTo(offset);
    }

    private void setTopMarginAndHeight(int marginTop, int height) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        // Layout params can be null before the view is added to a parent, in which case nothing
        // changes; heights below zero are clamped to 0.
        if (layoutParams == null) return;

        layoutParams.topMargin = marginTop;
        layoutParams.height = Math.max(0, height);
        setLayoutParams(layoutParams);
    }

    private void animateSink(boolean animate) {
        if (answerFlags == 0) {
            if (currentPager != null && !currentPager.isSunk()) {
                ValueAnimator va = ValueAnimator.ofInt(0, getSinkTo());
                // Height is captured before the sink starts so every frame in onSlideAnimated can
                // subtract the moving margin from it.
                savedHeight = getHeight();
                va.addUpdateListener(animation -> onSlideAnimated(animation));
                // With animate false the duration is 0, so the page jumps straight to the sink
                // position.
                va.setDuration(animate ? SINK_DURATION : 0)
                  .start();

                currentPager.setSunk(true);
                PageCache.getInstance(context).setPaused(true);
            }
        }
    }

    private void setLayoutParam(int height) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = Math.max(0, height);
            setLayoutParams(layoutParams);
        }
    }

    public ArrayList<ExerciseMarker> search(String word) {
        // currentPager is null until setPagingAnimation has run.
        return currentPager.search(word);
    }


    public PageAdapter getSlideAdapter() {
        return slidePager.getAdapter();
    }

    public void reset() {
        if (currentPager != null) {
            currentPager.clearPages();
            currentPager.prepare();

            // Pages are rebuilt first, then the full view height is restored, undoing any sheet
            // shrink.
            setLayoutParam(PageLayout.viewHeight);
        }
    }

    public void onPause() {
        if (currentPager != null) {
            currentPager.onPause();
        }
    }

    public void onResume() {
        if (currentPager != null) {
            currentPager.onResume();
        }
    }

    @Subscribe
    public void onAnsweringQuiz(ViewerLayout.TripleInt layout) {
        // layout.id is the height change in both branches, and layout.value is a scroll offset
        // used only when showing.
        if (layout.flag) {
            showSheet(layout.id);
            applyOffset(layout.value);

        } else {
            hideSheet(layout.id);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so bus events arrive only while the
        // view is in a window.
        EventBus.register(this);
    }

    @Subscribe
    public void onCloseAnswerSheet(ViewerLayout.LayoutFlagH closing) {
        // clears the ERASE_ANSWER bit
        answerFlags &= 0x11111101;
        resetPosition();
    }

    @Subscribe
    public void onCloseReferenceImage(VideoArgs.VideoEmpty closing) {
        // clears the ERASE_REFERENCE_IMAGE bit
        answerFlags &= 0x11111110;
        resetPosition();
    }

    @Subscribe
    public void onCloseReferenceVideo(VideoArgs.VisibilityFlag closing) {
        // clears the ERASE_REFERENCE_VIDEO bit
        answerFlags &= 0x11111011;
        resetPosition();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (currentPager != null) {
            currentPager.clearPages();
        }
        EventBus.unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Both pagers are created here, so setPagingAnimation and getSlideAdapter depend on
        // inflation having finished.
        pager = new CurlPageController(context, this);
        slidePager = new PageController(context, this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int count = event.getPointerCount();
        switch (count) {
            case 1:
                gestureDetector.onTouchEvent(event);
                break;

            case 2:
                break;

            default:
                scaleDetector.onTouchEvent(event);
                break;
        }
        // Always false, so children still receive every touch, including ones used for taps and
        // pinches.
        return false;
    }

    @Subscribe
    public void onOpenAnswerSheet(ViewerLayout.LayoutWidth answerSheet) {
        // Sinking comes before setting the flag because animateSink only acts while answerFlags is
        // 0; opening a second panel while one is open does not sink again.
        animateSink(answerSheet.fixed);
        answerFlags |= ERASE_ANSWER;
    }

    @Subscribe
    public void onOpenReferenceImage(VideoArgs.StringList imageList) {
        animateSink(imageList.flag);
        answerFlags |= ERASE_REFERENCE_IMAGE;
    }

    @Subscribe
    public void onOpenReferenceVideo(VideoArgs.VideoMeta videoList) {
        animateSink(videoList.animate);
        answerFlags |= ERASE_REFERENCE_VIDEO;
    }

    @Subscribe
    public void onWordSearching(ViewerSnapshot.SnapshotEntry move) {
        if (move.visible) {
            showSheet(move.page);

        } else {
            hideSheet(move.page);
        }
    }

    public void setPagingAnimation(int type) {
        BookConfig.setPageMode(type);
        // 1000 selects the curl pager
        if (type == 1000) {
            // The pager being left is cleared before the chosen one is prepared and made current.
            slidePager.clearPages();
            pager.prepare();
            currentPager = pager;

        } else {
            pager.clearPages();
            slidePager.prepare();
            currentPager = slidePager;
        }
    }

}
