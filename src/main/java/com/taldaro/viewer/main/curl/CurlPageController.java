/*
 * Hosts the page-curl reader. It inflates a layout holding a CurlView, a pinch-zoom layout, a
 * lockable scroll view, link, quiz and note layers and a pen drawing layer, then keeps them in
 * step with the shared PageCache, the BitmapLoader and EventBus events. prepare() builds and
 * registers everything and clearPages() undoes it; the attached flag guards most calls in between.
 * Touches go to the curl view or the pinch layout depending on pointer count and zoom scale, and
 * the drawing flag blocks all touch handling while a pen drawer is shown. Scroll enabling and
 * scroll height follow the sunk and busy states, with layout mode 2 always scrollable.
 */
package com.taldaro.viewer.main.curl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.event.ViewEvents;
import com.taldaro.view.LockableScrollView;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.view.ZoomLayoutBase;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.cache.BitmapLoader;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.cache.PageRenderer;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.layer.LinkLayer;
import com.taldaro.viewer.layer.NoteLayer;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.main.BookPager;
import com.taldaro.viewer.panel.PanelHelper;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.PenDrawerView;

import java.util.ArrayList;

/**
 * CurlPage controller.
 */
@SuppressLint("ClickableViewAccessibility")
public class CurlPageController extends BookPager implements View.OnTouchListener, ZoomLayoutBase.OnZoomListener {
    private Context context;
    private ViewGroup container;
    private CurlPageProvider pageProvider;
    private CurlView curlView;
    private LinkLayer linkLayer;
    private QuizLayer quizLayer;
    private NoteLayer noteLayer;
    private PinchZoomLayout pinchLayout;
    private LockableScrollView scrollView;
    private FrameLayout overlayLayout;

    /**
     * Attach state.
     */
    private boolean attached = false;
    /**
     * Drawing state.
     */
    private boolean drawing = false;

    private ImageView pageImage;
    private ImageView overlayImage;
    private PenCanvasView penCanvas;
    private FrameLayout drawingLayer;

    private int panelWidth = 0;

    private BitmapLoader loader;
    private PageCache cache;
    /**
     * Loader callbacks keep the overlay layers on the loaded page. Link and quiz layers take a
     * 1-based page number and the note layer the 0-based index, so index 0 gives 1, 1 and 0.
     */
    private BitmapLoader.LoadStateListener listener = new BitmapLoader.LoadStateListener() {
        @Override
        public void onPageSelected(int pageIndex) {
        }

        @Override
        public void onPageStart(int pageIndex) {
            linkLayer.setPageNumber(pageIndex + 1);
            quizLayer.setPageNumber(pageIndex + 1);
            noteLayer.setPageNumber(pageIndex);
        }

        @Override
        public void onPaused() {
            linkLayer.clearViews();
            quizLayer.clearViews();
            noteLayer.clearViews();
        }
    };

    /**
     * Only fetches the shared cache and loader singletons; no views exist until prepare() runs.
     */
    public CurlPageController(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;

        cache = PageCache.getInstance(context);
        loader = BitmapLoader.getInstance(this.context);
    }

    /**
     * Outside mode 2, scrolling stays on after a zoom only while sunk. Turning zoom off and hiding
     * the overlay hands later single-finger touches back to the curl view.
     */
    @Override
    public void onZoomEnded() {
        if (cache.getLayoutMode() == 2) {
            scrollView.setScrollEnabled(true);
        } else {
            scrollView.setScrollEnabled(isSunk());
        }

        pinchLayout.setZoomEnabled(false);
        overlayLayout.setVisibility(View.GONE);
    }

    /**
     * Loads the current page into the plain image views before showing the overlay and enabling
     * zoom, so the pinch scales those static images.
     */
    @Override
    public void onZoomStarted() {
        int pageIndex = cache.getCurrentPage();
        cache.showPage(pageImage, pageIndex);
        PageRenderer.showPage(context, overlayImage, pageIndex);
        overlayLayout.setVisibility(View.VISIBLE);
        pinchLayout.setZoomEnabled(true);
    }

    @Override
    public void clearPages() {
        // The teardown only runs once. attached is cleared unconditionally, so repeated calls do
        // nothing.
        if (attached) {
            loader.removeStateListener(listener);

            pageProvider = null;
            // The touch listener and provider are detached before the view reference is dropped,
            // so the view holds no callbacks into this controller.
            curlView.setEnabled(false);
            curlView.setOnTouchListener(null);
            curlView.setPageProvider(null);
            curlView = null;

            container.removeAllViews();
            EventBus.unregister(this);
        }

        attached = false;
    }

    @Override
    public void prepare() {
        int offsetLeft = PageLayout.offsetX;
        int offsetTop = PageLayout.offsetY;
        // With a container given as root, the layout is attached to it and v is the container, so
        // the lookups below search the whole inflated tree.
        View v = LayoutInflater.from(context).inflate(R.layout.curl_page, container);
        panelWidth = PanelHelper.getPanelWidth(context);
        loader.addStateListener(listener);

        scrollView = (LockableScrollView) v.findViewById(R.id.scroll_view);
        linkLayer = (LinkLayer) v.findViewById(R.id.link_layer);
        // The same PageLayout offsets pad each overlay, keeping it aligned with the page area
        // inside the curl view.
        linkLayer.setPadding(offsetLeft, offsetTop, offsetLeft, offsetTop);
        quizLayer = (QuizLayer) v.findViewById(R.id.quiz_layer);
        quizLayer.setPadding(offsetLeft, offsetTop, offsetLeft, offsetTop);
        noteLayer = (NoteLayer) v.findViewById(R.id.note_layer);
        
        pinchLayout = (PinchZoomLayout) v.findViewById(R.id.pinch_layout);
        pinchLayout.setOnZoomListener(this);

        overlayLayout = (FrameLayout) v.findViewById(R.id.overlay_layout);
        pageImage = (ImageView) v.findViewById(R.id.page_image);
        overlayImage = (ImageView) v.findViewById(R.id.overlay_image);
        overlayImage.setPadding(offsetLeft, offsetTop, offsetLeft, offsetTop);

        drawingLayer = (FrameLayout) v.findViewById(R.id.drawing_layer);
        drawingLayer.setPadding(offsetLeft, offsetTop, offsetLeft, offsetTop);
        pageProvider = new CurlPageProvider(context);

        curlView = (CurlView) v.findViewById(R.id.curl_view);
        curlView.setEnabled(true);
        curlView.setOnTouchListener(this);
        curlView.setPageProvider(pageProvider);
        curlView.setCurrentIndex(cache.getCurrentPage());
        // Posted so the sizing in release() runs after the first layout pass, when the views have
        // layout params.
        curlView.post(() -> refreshLayout());

        attached = true;

        // Registered last, so bus events only arrive once every field above is set.
        EventBus.register(this);
    }

    @Override
    public void onPause() {
        if (attached) {
            curlView.onPause();
            // Resets zoom on pause so a resumed view starts at minimum scale.
            pinchLayout.resetZoom();
        }
    }

    @Override
    public void onResume() {
        if (attached) {
            curlView.onResume();
        }
    }

    @Override
    public void release() {
        if (curlView != null) {
            // The params are read from the curl view, and that one object is then assigned to all
            // five views, so all of them get the cache's display width and height.
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) curlView.getLayoutParams();
            layoutParams.width = cache.getDisplayWidth();
            layoutParams.height = cache.getDisplayHeight();

            pinchLayout.setLayoutParams(layoutParams);
            linkLayer.setLayoutParams(layoutParams);
            quizLayer.setLayoutParams(layoutParams);
            noteLayer.setLayoutParams(layoutParams);
            curlView.setLayoutParams(layoutParams);

            if (cache.getLayoutMode() == 2) {
                scrollView.setScrollEnabled(true);
            }
        }
    }

    @Override
    public void scrollTo(int position) {
        if (scrollView != null) {
            // Only positive deltas scroll, so this moves the view down and never up. Example:
            // position 1500, scroll height 1000, scrollY 200, offsetY 40 gives 340. Position 1100
            // gives -60 and nothing happens.
            int delta = computeScrollDelta(scrollView.getScrollY(), position);

            if (delta > 0) {
                scrollView.post(() -> scrollByDelta(delta));
            }
        }
    }

    @Override
    public void setBitmap(int position, Bitmap bitmap) {
        // Bitmaps for any page other than the cache's current page are dropped.
        if (attached && (cache.getCurrentPage() == position)) {
            curlView.setPageBitmap(bitmap);
        }
    }

    @Override
    public void setBusy(boolean value) {
        super.setBusy(value);

        if (cache.getLayoutMode() == 2) {
            scrollView.setScrollEnabled(true);
        } else {
            // The height is applied at once here, unlike setSunk(), which posts it.
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            layoutParams.height = computeScrollHeight();
            scrollView.setLayoutParams(layoutParams);

            scrollView.setScrollEnabled(isSunk() || value);
        }
    }

    @Override
    public void setSunk(boolean value) {
        super.setSunk(value);

        if (cache.getLayoutMode() == 2) {
            scrollView.setScrollEnabled(true);
        } else {
            // The enabled state only changes at minimum scale, so a zoomed view keeps its current
            // setting.
            if (pinchLayout.getCurrentScale() == ZoomLayoutBase.minScale) {
                scrollView.setScrollEnabled(isBusy() || value);
            }

            // Sinking delays the height update by 320 ms. Rising applies it on the next message.
            long delay = value ? 320L : 0;
            scrollView.postDelayed(() -> updateScrollHeight(), delay);
        }
    }

    @Override
    public void zoomAt(float scale, float left) {
    }

    @Override
    public ArrayList<ExerciseMarker> search(String query) {
        return new ArrayList<>();
    }

    @Override
    @Subscribe
    public void onDrawingCompleted(ViewEvents.ViewAttached attachEvent) {
        // Scrolling returns only when not zoomed.
        if ((scrollView != null) && (pinchLayout.getCurrentScale() == ZoomLayoutBase.minScale)) {
            scrollView.setScrollEnabled(true);
        }

        if (curlView != null) {
            curlView.setPageBitmap(cache.getCurrentBitmap());
        }

        if ((drawingLayer != null) && (penCanvas != null)) {
            // Removes the pen canvas added in onDrawingStart(); the field keeps its last
            // reference.
            drawingLayer.removeView(penCanvas);
        }

        if ((attachEvent != null) && (attachEvent.view != null) &&
                (attachEvent.view instanceof PenDrawerView)) {
            PenDrawerView drawerView = (PenDrawerView) attachEvent.view;
            drawerView.releaseViews();

            int pageIndex = cache.getCurrentPage();
            // The overlay hidden for drawing is re-rendered for the current page and shown again.
            PageRenderer.showPage(context, overlayImage, pageIndex);
            overlayImage.setVisibility(View.VISIBLE);
        }

        // Clearing the flag lets onTouch() route events to the curl view again.
        drawing = false;
    }

    @Override
    @Subscribe
    public void onDrawingLoad(ViewEvents.ViewDetached detachEvent) {
        if (curlView != null) {
            // Uses the cache's page bitmap, not the current bitmap used when drawing completes.
            curlView.setPageBitmap(cache.getPageBitmap());
        }
    }

    @Override
    @Subscribe
    public void onDrawingStart(ViewEvents.ViewShown showEvent) {
        if (scrollView != null) {
            scrollView.setScrollEnabled(false);
        }

        // Any shown view disables scrolling and sets drawing. Only a PenDrawerView also gets a
        // fresh canvas, which is added to the drawing layer before that layer is handed to the
        // drawer.
        if ((showEvent != null) && (showEvent.view instanceof PenDrawerView)) {
            PenDrawerView drawerView = (PenDrawerView) showEvent.view;
            penCanvas = new PenCanvasView(context);
            drawingLayer.addView(penCanvas);

            overlayImage.setVisibility(View.GONE);
            drawerView.addCanvas(drawingLayer);
        }

        drawing = true;
    }

    /**
     * A Timings.Paused event locks scrolling and Timings.Started unlocks it. Both use scrollView
     * unchecked, so they need prepare() to have run.
     */
    @Subscribe
    public void onNoteDragStart(Timings.Paused paused) {
        scrollView.setScrollEnabled(false);
    }

    @Subscribe
    public void onNoteDragStop(Timings.Started started) {
        scrollView.setScrollEnabled(true);
    }

    @Override
    @Subscribe
    public void onPageJump(VideoArgs.VideoPosition jumpEvent) {
        // A jump first drops any zoom so the new page shows at minimum scale.
        if (attached && (pinchLayout != null) && (pinchLayout.getCurrentScale() != ZoomLayoutBase.minScale)) {
            pinchLayout.resetZoom();
        }
        if (curlView != null) {
            curlView.setCurrentIndex(jumpEvent.position);
        }

        // Both loader requests carry the target page index.
        loader.requestMessage(2000, jumpEvent.position);
        loader.requestMessage(2001, jumpEvent.position);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true in every case, so the curl view never handles touches itself, even when
        // they are ignored here.
        if (attached && !drawing) {
            switch (event.getPointerCount()) {
                // A single pointer goes to both the curl view and the pinch layout, but only at
                // minimum scale. When zoomed, one-finger input is ignored.
                case 1:
                    if (pinchLayout.getCurrentScale() == ZoomLayoutBase.minScale) {
                        curlView.handleTouch(event);
                        pinchLayout.onTouch(v, event);
                    }
                    break;

                // Two pointers go only to the pinch layout. Three or more are dropped.
                case 2:
                    pinchLayout.onTouch(v, event);
                    break;

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Runs delayed from setSunk() so the height reflects the sunk state at run time.
     */
    private void updateScrollHeight() {
        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        layoutParams.height = computeScrollHeight();
        scrollView.setLayoutParams(layoutParams);
    }

    /**
     * Computes the scroll view height for the current sunk and busy states.
     */
    private int computeScrollHeight() {
        // Example: viewHeight 1200, panelWidth 400, offsetY 40. Sunk gives 1200 - 400 + 40 + 60 =
        // 900. Busy with an offset of 300 then subtracts 300 - 40, giving 640.
        int height = PageLayout.viewHeight;

        if (isSunk()) {
            height = height - panelWidth + PageLayout.offsetY + 60;
        }

        if (isBusy()) {
            height -= getOffset() - PageLayout.offsetY;
        }

        return height;
    }

    private int computeScrollDelta(int scrollOffset, int delta) {
        // The target minus the visible height, minus the current scroll, plus the top offset gives
        // the distance still needed to bring the position into view.
        delta -= computeScrollHeight();
        delta -= scrollOffset;
        delta += PageLayout.offsetY;

        return delta;
    }

    private void refreshLayout() {
        // Wrapper so the post in prepare() can call release().
        release();
    }

    private void scrollByDelta(int delta) {
        // Scrolls vertically only, with smooth animation.
        scrollView.smoothScrollBy(0, delta);
    }
}
