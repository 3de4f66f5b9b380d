/*
 * Drives the book's ViewPager. prepare inflates the pager, installs a fresh PageAdapter and
 * page-change listener, jumps to the page stored in PageCache and registers on the event bus;
 * clearPages undoes all of this and does nothing unless prepare ran first. Each time scrolling
 * settles, the visible page is requested from BitmapLoader. On devices passing the memory-class
 * test, the pages one step away are requested after a short delay, unless a new drag starts first.
 * zoomAt switches between one- and two-page layout by rebuilding the adapter from saved state, and
 * bus subscribers forward drawing, quiz, blur, lock and jump events to the adapter and pager.
 */
package com.taldaro.viewer.main.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.squareup.otto.Subscribe;
import com.taldaro.device.MemoryUtils;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.event.TouchEvents;
import com.taldaro.event.ViewEvents;
import com.taldaro.view.LockableViewPager;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.blur.BlurPrefs;
import com.taldaro.viewer.cache.BitmapLoader;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.ViewerEvent;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.answer.controls.QuizHelper;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.main.BookPager;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.PenDrawerView;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")

public class PageController extends BookPager implements View.OnTouchListener {
    /**
     * Base delay in ms for page requests; animated jumps check the settled page after three times
     * this, and the second page of a spread is requested 16 ms later than the first.
     */
    private static final int TOUCH_DELAY = 160;
    /**
     * Wait in ms between a settled scroll and the request for neighbouring pages.
     */
    private static final int PAGE_FLIP_DELAY = 240;
    /**
     * Memory-class limit, as returned by MemoryUtils, above which smallScreen is set.
     */
    private static final int SMALL_SCREEN_THRESHOLD = 128;
    private static final int INITIAL_PAGE = 0;

    private Context context;
    private LockableViewPager pager;
    private PageAdapter adapter;
    private PageCache layoutInfo;
    private ViewGroup container;
    private BitmapLoader eventLogger;

    /**
     * Last state reported to onPageScrollStateChanged; onPageScrolled and zoomAt read it.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Page whose neighbours prefetchAdjacentPages requests; set by schedulePageFlip.
     */
    private int pendingPage = -1;

    private boolean smallScreen;
    private boolean largeScreen;
    private boolean drawing = false;
    private boolean active = false;
    /**
     * Cleared when a prefetch is scheduled and set again when the user starts dragging, so a drag
     * within the delay cancels the prefetch.
     */
    private boolean allowSync = true;

    /**
     * In two-column mode, picks the left or right page of the current pager item by which half x
     * falls in; e.g. on a 1000 px wide pager, x = 300 lies left of the 500 px centre and gives the
     * left page. Any other column count returns the pager item itself.
     */
    private int resolveCurrentPage(int cols, float offsetX) {
        int currentPage = pager.getCurrentItem();

        if (cols == 2) {
            float center = pager.getWidth() / 2.0F;
            if (center > offsetX) {
                currentPage = adapter.getLeftPage(currentPage);
            } else {
                currentPage = adapter.getRightPage(currentPage);
            }
        }

        return currentPage;
    }

    private void relayout() {
        release();
    }

    public PageController(Context context, ViewGroup container) {
        int memClass = MemoryUtils.getLargeMemoryClass2(context);

        // E.g. a memory class of 192 sets smallScreen but not largeScreen, while 512 sets both.
        smallScreen = memClass > SMALL_SCREEN_THRESHOLD;
        largeScreen = memClass > 256;

        this.context = context;
        this.container = container;
        this.eventLogger = BitmapLoader.getInstance(context);
        this.layoutInfo = PageCache.getInstance(context);
    }

    /**
     * Runs PAGE_FLIP_DELAY after schedulePageFlip and is skipped if a drag began meanwhile. With
     * pendingPage 4 and a step of 2 it requests pages 6 and 2; logPageView drops any page outside
     * the book.
     */
    private void prefetchAdjacentPages() {
        if (!allowSync && shouldSyncPages()) {
            logPageView(pendingPage + layoutInfo.getPageStep());
            logPageView(pendingPage - layoutInfo.getPageStep());
        }
    }

    /**
     * Reloads the page when the pager still sits on the jumped-to item but the adapter has
     * produced no view for it.
     */
    private void onPageSettled(int index) {
        if (pager != null && pager.getCurrentItem() == index && adapter.getCurrentView() == null) {
            adapter.reloadPage();
        }
    }

    /**
     * Only devices passing the memory-class test prefetch; the flag cleared here is what a later
     * drag sets again.
     */
    private void schedulePageFlip(int page) {
        if (smallScreen && layoutInfo != null) {
            allowSync = false;
            pendingPage = page;
            pager.postDelayed(this::prefetchAdjacentPages, PAGE_FLIP_DELAY);
        }
    }

    /**
     * Converts a book page number to a pager item: the page divided by the step, plus the
     * remainder in right-to-left books. With a step of 2, page 5 maps to item 2 left-to-right and
     * item 3 right-to-left, the inverse of onPageSelected; with a step of 1 the remainder is
     * always 0.
     */
    private void jumpToPage(int firstPage, boolean animate) {
        int pageStep = layoutInfo.getPageStep();
        int targetPage = firstPage / pageStep;

        if (!BookConfig.isLeftToRight) {
            targetPage += firstPage % pageStep;
        }

        // Page 0 is also requested directly with code 2000, the same request onPageSelected makes.
        if (firstPage == INITIAL_PAGE && eventLogger != null) {
            eventLogger.requestMessage(2000, firstPage);
        }

        pager.setCurrentItem(targetPage);

        // Animated jumps schedule a check 480 ms later that reloads the page if its view is still
        // missing.
        if (animate) {
            final int settledItem = targetPage;
            pager.postDelayed(() -> onPageSettled(settledItem), TOUCH_DELAY * 3L);
        }
    }

    // Requests the given page and, in two-page mode, the page after it as well.
    private void logPageView(int firstPage) {
        int alignedPage = firstPage + 1;
        int pageStep = layoutInfo.getPageStep();

        // Steps other than 1 and 2 return without requesting anything. Each page must lie in 0 to
        // totalPages - 1; e.g. with 10 pages, firstPage 9 and a step of 2, page 10 is skipped and
        // only page 9 is requested.
        switch (pageStep) {
            case 1:
                break;
            case 2:
                if (alignedPage >= 0 && BookConfig.totalPages > alignedPage) {
                    eventLogger.requestMessageDelayed(2001, alignedPage, TOUCH_DELAY + 16);
                }
                break;
            default:
                return;
        }

        if (firstPage >= 0 && BookConfig.totalPages > firstPage) {
            eventLogger.requestMessageDelayed(2001, firstPage, TOUCH_DELAY);
        }
    }

    /**
     * Because && binds tighter than ||, this is true for smallScreen with a one-page step, or for
     * largeScreen with a double spread.
     */
    private boolean shouldSyncPages() {
        return smallScreen && layoutInfo.isStepOne() ||
                largeScreen && layoutInfo.isDoubleSpread();
    }

    public PageAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void clearPages() {
        // Teardown runs only after prepare, so a repeated call just leaves active false.
        if (active) {
            adapter = null;
            pager.setOnTouchListener(null);
            pager.setOnPageChangeListener(null);
            pager.setAdapter(null);
            pager = null;
            container.removeAllViews();
            EventBus.unregister(this);
        }
        active = false;
    }

    @Override
    public void prepare() {
        int currentPage = layoutInfo.getCurrentPage();

        // With a non-null root the inflated layout is attached to container and container is
        // returned, so the pager is looked up inside it.
        View layout = LayoutInflater.from(context)
                .inflate(R.layout.container, container);

        scrollState = ViewPager.SCROLL_STATE_IDLE;
        adapter = new PageAdapter(context);

        pager = layout.findViewById(R.id.PAGE_CONTROLLER);
        pager.setCurrentItem(currentPage);
        pager.setAdapter(adapter);
        // Keeps one item on each side of the current one built.
        pager.setOffscreenPageLimit(1);
        // Touches reach the pager through onTouch, which forwards them only while active.
        pager.setOnTouchListener(this);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @SuppressLint("HandlerLeak")
            private Handler flipHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            EventBus.post(new ViewerFlags.IntPair(
                                    2,
                                    BookConfig.totalPages));
                            break;
                    }
                }
            };

            @Override
            public void onPageScrolled(int page, float offset, int pixelOffset) {
                // Every scroll callback cancels the pending message, so it survives only while a
                // drag stays pinned at offset 0.
                flipHandler.removeMessages(0);
                // Dragging while resting on the last spread
                if (layoutInfo.isDoubleSpread()
                        && page == (BookConfig.totalPages - 1) / 2
                        && (offset == 0f)
                        && (scrollState == ViewPager.SCROLL_STATE_DRAGGING)) {
                    // E.g. with 11 pages the last spread is item (11 - 1) / 2 = 5.
                    flipHandler.sendEmptyMessageDelayed(0, TOUCH_DELAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A new drag cancels any neighbour prefetch still waiting in
                        // prefetchAdjacentPages.
                        allowSync = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        int page = pager.getCurrentItem();
                        // Outside one-page mode, the aligned page from PageCache replaces the raw
                        // pager item.
                        if (!layoutInfo.isStepOne()) {
                            page = layoutInfo.getAlignedCurrent();
                        }
                        logPageView(page);
                        schedulePageFlip(page);
                        break;
                }
                // Stored after the switch, so onPageScrolled compares against the newest state.
                scrollState = state;
            }

            @Override
            public void onPageSelected(int position) {
                int pageStep = layoutInfo.getPageStep();
                // Pager position to first page: position 3 with a step of 2 is page 6, or page 5
                // for a right-to-left double spread; position 0 stays 0.
                int firstPage = position * pageStep;
                if (layoutInfo.isDoubleSpread()) {
                    if (!BookConfig.isLeftToRight && firstPage > 0) {
                        firstPage--;
                    }
                }

                eventLogger.requestMessage(2000, firstPage);
                EventBus.post(new ViewerFlags.IntPair(pageStep, firstPage));
            }
        });
        // Deferred through the pager's message queue; relayout sizes the pager to PageLayout's
        // view dimensions.
        pager.post(this::relayout);

        // Set before jumping so that onTouch already forwards events.
        active = true;

        jumpToPage(currentPage, false);
        logPageView(currentPage);
        schedulePageFlip(currentPage);

        if (currentPage == INITIAL_PAGE) {
            EventBus.post(new ViewerFlags.IntPair(layoutInfo.getPageStep(), currentPage));
        }
        // Registered last, so bus events arrive only once the pager and adapter exist.
        EventBus.register(this);
    }

    @Override
    public View getView() {
        // Null before prepare or after clearPages.
        return adapter != null ? adapter.getCurrentView() : null;
    }

    @Override
    public ArrayList<ExerciseMarker> search(String text) {
        ArrayList<ExerciseMarker> exercises = new ArrayList<>();
        // Scans each quiz layer of every adapter slot and needs the adapter to exist; with no
        // slots the list comes back empty.
        PageSlot[] holders = adapter.getHolders();
        if (holders == null || holders.length == 0) {
            return exercises;
        }
        for (PageSlot holder : holders) {
            if (holder != null && holder.quizLayers != null && holder.quizLayers.length > 0) {
                for (QuizLayer layer : holder.quizLayers) {
                    exercises.addAll(QuizHelper.collectExercises(text, layer));
                }
            }
        }
        return exercises;
    }

    @Override
    public void zoomAt(float x, float y) {
        // Ignored unless the layout allows a double page, the adapter is neither full-screen nor
        // zoomed, and no drawing is in progress.
        if (!layoutInfo.isDoublePage() || adapter.isFullScreen() || adapter.isZoomed() || drawing) {
            return;
        }
        float scale = PageLayout.scale;
        // The tapped page is resolved with the step in force before the toggle.
        int currentPage = resolveCurrentPage(layoutInfo.getPageStep(), x);

        int newCols = layoutInfo.togglePageStep();
        PageAdapterState state = adapter.saveAdapterState();
        // The saved state maps the old page to an item index for the new column count, and
        // PageCache stores that item's first page.
        int newPage = state.toPageIndex(newCols, currentPage);

        layoutInfo.setCurrentPage(newPage * newCols);
        adapter = new PageAdapter(context);
        adapter.restoreState(state);
        // Restores the vertical position from the tap's y, scaled by PageLayout.scale.
        adapter.onPageScrolled(newPage, y * scale);
        // Detaching first makes the pager drop the old adapter's items before the rebuilt adapter
        // is attached.
        pager.setAdapter(null);
        pager.setAdapter(adapter);
        pager.setCurrentItem(newPage);

        if (state.panelOpen) {
            adapter.setPanelOpen(true);
        }

        // Page requests and prefetch happen here only when no scroll is in progress; otherwise the
        // idle callback handles them.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            int alignedPage = newPage;
            if (!layoutInfo.isStepOne()) {
                alignedPage = layoutInfo.getAlignedCurrent();
            }
            logPageView(alignedPage);
            schedulePageFlip(alignedPage);
        }

        EventBus.post(new Overlays.OverlayMode(newCols));
    }

    @Override
    public void setBitmap(int page, Bitmap bitmap) {
        if (adapter != null) {
            adapter.setPageBitmap(page, bitmap);
        }
    }

    @Override
    public void scrollTo(int offset) {
        if (adapter != null) {
            adapter.smoothScrollToPage(pager.getCurrentItem(), offset);
        }
    }

    @Override
    public void setOffset(int offset) {
        super.setOffset(offset);
        // Unlike setBitmap and scrollTo, this method and setBusy and setSunk assume the adapter
        // exists.
        adapter.setBottomInset(offset);
    }

    @Override
    @Subscribe
    public void onDrawingStart(ViewEvents.ViewShown event) {
        if (pager != null && adapter != null && event != null && event.view != null) {
            adapter.showDrawing((PenDrawerView) event.view);
            pager.setDrawing(true);
        }

        // Set even when the event carries no view, which still blocks zoomAt.
        drawing = true;
    }

    @Override
    @Subscribe
    public void onDrawingLoad(ViewEvents.ViewDetached event) {
    }

    @Override
    @Subscribe
    public void onDrawingCompleted(ViewEvents.ViewAttached event) {
        if (pager != null && adapter != null && event != null && event.view != null) {
            adapter.pauseDrawing((PenDrawerView) event.view);
            pager.setDrawing(false);
        }

        drawing = false;
    }

    @Subscribe
    public void onExerciseFocusViewClosed(ViewerLayout.IntArrayHolder msg) {
        // Page 0 and pages already on screen never trigger a jump.
        if (msg.index > 0 && !layoutInfo.isShownPage(msg.index)) {
            jumpToPage(msg.index, true);
        }
    }

    @Subscribe
    public void onHideQuizGroups(ViewerLayout.HeightHolder msg) {
        if (adapter != null) {
            adapter.clearQuizAnswer(msg.height);
        }
    }

    @Subscribe
    public void onLayoutBlur(BlurPrefs.BlurState msg) {
        if (adapter != null) {
            adapter.setBlurVisible(msg.blurring);
        }
    }

    @Subscribe
    public void onLockStateChanged(ViewerFlags.BoolFlag isLock) {
        if (pager != null && isLock != null) {
            // Locking disables paging; unlocking enables it.
            pager.setPagingEnabled(!isLock.enabled);
        }
    }

    @Subscribe
    public void onNoteDragStart(Timings.Paused msg) {
        // No null checks: this and the other drag handlers need prepare to have run.
        adapter.setScrollDragging(true);
        pager.setChildDragging(true);
    }

    @Subscribe
    public void onNoteDragStop(Timings.Started msg) {
        adapter.setScrollDragging(false);
        pager.setChildDragging(false);
    }

    @Override
    @Subscribe
    public void onPageJump(VideoArgs.VideoPosition msg) {
        // Autoplay locks paging before the animated jump; otherwise paging is enabled again.
        if (msg.autoPlay) {
            pager.setPagingEnabled(false);
        } else {
            pager.setPagingEnabled(true);
        }

        jumpToPage(msg.position, true);
    }

    @Subscribe
    public void onQuizDragEnd(TouchEvents.TouchUp msg) {
        adapter.setScrollDragging(false);
        pager.setChildDragging(false);
    }

    @Subscribe
    public void onQuizDragStart(TouchEvents.TouchDown msg) {
        adapter.setScrollDragging(true);
        pager.setChildDragging(true);
    }

    @Subscribe
    public void onRequestExerciseSelect(ViewerEvent.Annotation exercise) {
        // Posts a jump once for each quiz layer that holds the exercise, unless the slot's first
        // page is already the current page; onPageJump in this class also receives the posted
        // event.
        PageSlot[] holders = adapter.getHolders();
        if (holders == null || holders.length == 0) {
            return;
        }
        for (PageSlot holder : holders) {
            if (holder != null && holder.quizLayers != null && holder.quizLayers.length > 0) {
                for (QuizLayer layer : holder.quizLayers) {
                    if (QuizHelper.hasExercise(exercise.text, exercise.page, layer)) {
                        int selectedPage = holder.pageIndexes[0];
                        int currentPage = layoutInfo.getCurrentPage();
                        if (selectedPage != currentPage) {
                            EventBus.post(new VideoArgs.VideoPosition(selectedPage, currentPage));
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public void onRevealAnswers(ViewerLayout.LayoutFlagF msg) {
        if (adapter != null) {
            adapter.suspendQuiz();
        }
    }

    @Subscribe
    public void onShowQuizGroups(ViewerLayout.PaddingHolder msg) {
        if (adapter != null) {
            adapter.showQuizAnswer(msg.padding);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always consumes the event, so the pager sees it only through this explicit forward and
        // only while active.
        if (active) {
            pager.onTouchEvent(event);
        }
        return true;
    }

    @Subscribe
    public void onUnrevealAnswers(ViewerLayout.LayoutFlagE msg) {
        if (adapter != null) {
            adapter.resumeQuiz();
        }
    }

    @Override
    public void release() {
        if (pager != null) {
            // Assumes the pager's parent is a FrameLayout, since the params are cast to that type.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) pager.getLayoutParams();
            param.width = PageLayout.viewWidth;
            param.height = PageLayout.viewHeight;
            pager.setLayoutParams(param);
        }
    }

    @Override
    public void setBusy(boolean busy) {
        super.setBusy(busy);
        adapter.setFullScreen(busy);
    }

    @Override
    public void setSunk(boolean sunk) {
        super.setSunk(sunk);
        adapter.setPanelOpen(sunk);
    }
}
