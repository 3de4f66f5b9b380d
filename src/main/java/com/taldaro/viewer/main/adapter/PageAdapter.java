/*
 * Supplies a ViewPager with page views for a book viewer, showing either one page or a two-page
 * spread per pager position. Three reusable PageSlot records, picked by position modulo three,
 * hold each built view together with its image, pen, link, quiz, blur and note layers.
 * instantiateItem fills a slot, and destroyItem empties it only if the slot still belongs to that
 * position. Quiz, panel and full-screen flags are kept here so that pages built later get the same
 * quiz mode, and so the flags can be saved into a PageAdapterState and restored. Scroll-view
 * heights are recomputed from the panel and full-screen flags whenever either one changes.
 */
package com.taldaro.viewer.main.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.taldaro.util.ui.ImageUtils;
import com.taldaro.view.LockableScrollView;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.view.ZoomLayoutBase;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.layer.BlurLayer;
import com.taldaro.viewer.layer.LinkLayer;
import com.taldaro.viewer.layer.NoteLayer;
import com.taldaro.viewer.layer.PageLayer;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.panel.PanelHelper;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.PenDrawerView;

import java.util.ArrayList;

/**
 * Listens for zoom start and end from each slot's PinchZoomLayout, so it can switch the page
 * images' layer type while a pinch is in progress.
 */
public class PageAdapter
  extends PagerAdapter
  implements ZoomLayoutBase.OnZoomListener {
  /**
   * Number of slots; pager position p always maps to slot p % 3, so positions 1 and 4 share a slot
   * and whichever is built later overwrites it.
   */
  private static final int HOLDER_COUNT = 3;
  /**
   * Indexes into each slot's per-side arrays; the single-page layout uses index 0 as well.
   */
  private static final int SLOT_LEFT    = 0;
  private static final int SLOT_RIGHT   = 1;
  private PageSlot[]            holders;
  private LayoutInflater        inflater;
  private Context               context;
  private boolean               zoomEnabled;
  private boolean               tablet;
  /**
   * Maps a page to whether its quiz answers are shown; showQuizAnswer and clearQuizAnswer write
   * it, and instantiateItem reads it when a new page is built.
   */
  private SparseBooleanArray    quizStates;
  /**
   * Page last passed to showQuizAnswer, -1 until then; new pages reapply answer mode for it only
   * while quizStates marks it true.
   */
  private int                   selectedPage    = -1;
  private boolean               quizSuspended   = false;
  private boolean               panelOpen       = false;
  private boolean               fullScreen      = false;
  /**
   * Set from PanelHelper.getPanelWidth and subtracted from the scroll height while the panel is
   * open.
   */
  private int                   actionBarHeight = 0;
  private int                   pageCount       = 0;
  /**
   * Holds a scroll request from onPageScrolled until restoreScrollState runs it.
   */
  private PendingScroll         scrollQueue;
  private int                   bottomInset = 0;
  private PageCache             pageSettings;

  /**
   * Reads the zoom and tablet flags from resources and computes the page count once, so getCount
   * keeps returning this value even if the page step changes later.
   */
  public PageAdapter(Context context) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    zoomEnabled = context.getResources()
                         .getBoolean(R.bool.ZOOM_ENABLED);
    tablet = context.getResources()
                    .getBoolean(R.bool.is_tablet);
    quizStates = new SparseBooleanArray();
    scrollQueue = new PendingScroll();
    pageSettings = PageCache.getInstance(context);
    actionBarHeight = PanelHelper.getPanelWidth(context);
    pageCount = computePageCount();
    // All three slots are created up front, so every holders element is non-null; only their
    // contents are built later.
    holders = new PageSlot[HOLDER_COUNT];
    for (int i = 0 ; i < HOLDER_COUNT ; ++i) {
      holders[i] = new PageSlot();
    }
  }

  /**
   * With step 2, pages pair into spreads. Left to right gives max/2 + max%2, e.g. 7 pages give 3 +
   * 1 = 4 spreads. Otherwise it gives max/2 + 1, e.g. 6 pages give 4, because instantiateItem
   * shifts each spread back one page so the first spread holds only page 0, on the right. Any
   * other step gives one position per page.
   */
  private int computePageCount() {
    int step = pageSettings.getPageStep();
    int max = BookConfig.getMaxPage();
    return step != 2
           ? max
           : BookConfig.isLeftToRight
             ? max / step + max % step
             : (max / step) + 1;
  }

  /**
   * Starts from the view's existing FrameLayout params and sizes them to the display size from
   * PageCache. On tablets in step-one mode the height becomes the page height and the view is
   * pinned to the top. The view must already carry FrameLayout params, or the cast fails.
   */
  private FrameLayout.LayoutParams buildLayoutParams(View view) {
    final FrameLayout.LayoutParams params =
      (FrameLayout.LayoutParams) view.getLayoutParams();
    params.height = pageSettings.getDisplayHeight();
    params.width = pageSettings.getDisplayWidth();
    if (tablet && pageSettings.isStepOne()) {
      params.height = pageSettings.getPageHeight();
      params.gravity = Gravity.TOP;
    }
    return params;
  }

  /**
   * Returns the first slot whose left page equals page, or whose right page does when step is 2,
   * else -1. Cleared slots hold -1, so they never match a real page.
   */
  private int findHolderIndex(int page, int step) {
    for (int i = 0 ; i < HOLDER_COUNT ; i++) {
      if (holders[i].pageIndexes[SLOT_LEFT] == page) {
        return i;
      }
      if (step == 2 && holders[i].pageIndexes[SLOT_RIGHT] == page) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Distance to scroll so that the view's bottom edge lands offsetX past targetIndex. E.g. target
   * 2000, height 1200, scrollY 300 and offsetX 20 give 2000 - 1200 - 300 + 20 = 520.
   */
  private int computeScrollDelta(int scrollY, int targetIndex) {
    return targetIndex - computeScrollHeight() - scrollY + PageLayout.offsetX;
  }

  /**
   * Changes the height on the view's own params object and returns it; the caller passes it to
   * setLayoutParams so the view is laid out again.
   */
  private ViewGroup.LayoutParams applyScrollHeight(LockableScrollView scrollView) {
    ViewGroup.LayoutParams params = scrollView.getLayoutParams();
    params.height = computeScrollHeight();
    return params;
  }

  /**
   * Runs only in double-page, step-one mode with a request pending. The slot comes from
   * scrollQueue.startY modulo the slot count, and the index check guards against a negative
   * remainder.
   */
  private void restoreScrollState() {
    if (pageSettings.isDoublePage() && pageSettings.isStepOne()) {
      if (scrollQueue.isPending()) {
        int index = scrollQueue.startY % HOLDER_COUNT;
        if (index >= 0 && holders[index] != null) {
          scrollQueue.setScrollView(holders[index].scrollView);
          scrollQueue.applyScroll();
        }
      }
    }
  }

  /**
   * Applies the current computeScrollHeight to every slot that has a scroll view, each through its
   * own params.
   */
  private void updateScrollHeights() {
    for (PageSlot h : holders) {
      if (h != null && h.scrollView != null) {
        ViewGroup.LayoutParams params = h.scrollView.getLayoutParams();
        params.height = computeScrollHeight();
        h.scrollView.setLayoutParams(params);
      }
    }
  }

  /**
   * In landscape, adds the offsets as margins, offsetX on top and offsetY on the left; in portrait
   * it keeps the result of buildLayoutParams.
   */
  private FrameLayout.LayoutParams buildMarginParams(View view) {
    FrameLayout.LayoutParams params = buildLayoutParams(view);
    if (BookConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      params.topMargin = PageLayout.offsetX;
      params.leftMargin = PageLayout.offsetY;
    }
    return params;
  }

  /**
   * Starts from PageLayout.viewHeight. An open panel takes off actionBarHeight and adds offsetX +
   * 60, and full screen takes off bottomInset and adds offsetX. E.g. height 1800, panel 300,
   * offset 20 and inset 100 with both flags set: 1800 - 300 + 80 = 1580, then 1580 - 100 + 20 =
   * 1500.
   */
  private int computeScrollHeight() {
    int h = PageLayout.viewHeight;
    if (panelOpen) {
      h = h - actionBarHeight + PageLayout.offsetX + 60;
    }
    if (fullScreen) {
      h = h - bottomInset + PageLayout.offsetX;
    }
    return h;
  }

  public PageSlot[] getHolders() {
    return holders;
  }

  /**
   * Page on the left side of the slot for pager position number, or -1 if that slot was cleared;
   * the slot may belong to another position that shares it.
   */
  public int getLeftPage(int number) {
    return holders[number % HOLDER_COUNT].pageIndexes[SLOT_LEFT];
  }

  /**
   * The quiz state array is passed by reference, so later quiz changes also show in the returned
   * state.
   */
  public PageAdapterState saveAdapterState() {
    return new PageAdapterState(quizSuspended,
      panelOpen,
      fullScreen,
      quizStates,
      selectedPage);
  }

  /**
   * Collects quiz links from every side, in any slot, whose page index equals page; the list is
   * empty if no built slot shows that page.
   */
  public ArrayList<QuizItemView> getQuizLinks2(int page) {
    ArrayList<QuizItemView> list = new ArrayList<QuizItemView>();
    for (PageSlot holder : holders) {
      if (holder == null) continue;
      if (holder.pageIndexes[SLOT_LEFT] == page
          && holder.quizLayers[SLOT_LEFT] != null) {
        list.addAll(holder.quizLayers[SLOT_LEFT].getQuizLinks());
      }
      if (holder.pageIndexes[SLOT_RIGHT] == page
          && holder.quizLayers[SLOT_RIGHT] != null) {
        list.addAll(holder.quizLayers[SLOT_RIGHT].getQuizLinks());
      }
    }
    return list;
  }

  public int getRightPage(int pageNo) {
    return holders[pageNo % HOLDER_COUNT].pageIndexes[SLOT_RIGHT];
  }

  public boolean isFullScreen() {
    return fullScreen;
  }

  public boolean isPanelOpen() {
    return panelOpen;
  }

  /**
   * True only when zoom is enabled and the slot whose left page is the current page is scaled
   * above ZoomLayoutBase.minScale; when several slots match, the last one decides.
   */
  public boolean isZoomed() {
    boolean zoomed = false;
    if (zoomEnabled) {
      int cx = pageSettings.getCurrentPage();
      if (holders != null) {
        for (PageSlot e : holders) {
          if (e.pageIndexes[SLOT_LEFT] == cx) {
            zoomed = e.zoomLayer.getCurrentScale() > ZoomLayoutBase.minScale;
          }
        }
      }
    }
    return zoomed;
  }

  /**
   * Turns drawing off on the scroll view of the slot showing the current page and has the drawer
   * release its views; it does nothing if no slot shows that page.
   */
  public void pauseDrawing(PenDrawerView drawerView) {
    int cx = pageSettings.getCurrentPage();
    int step = pageSettings.getPageStep();
    int n = findHolderIndex(cx, step);
    if (n >= 0) {
      holders[n].scrollView.setDrawing(false);
      drawerView.releaseViews();
      if (step == 2 && holders[n].frames[1] != null) {
        drawerView.releaseViews();
      }
    }
  }

  /**
   * Counterpart of pauseDrawing: turns drawing on and hands the drawer the left frame, plus the
   * right frame on a two-page spread that built one.
   */
  public void showDrawing(PenDrawerView drawerView) {
    int pos = pageSettings.getCurrentPage();
    int step = pageSettings.getPageStep();
    int n = findHolderIndex(pos, step);
    if (n >= 0) {
      holders[n].scrollView.setDrawing(true);
      drawerView.addCanvas(holders[n].frames[SLOT_LEFT]);
      if (step == 2 && holders[n].frames[SLOT_RIGHT] != null) {
        drawerView.addCanvas(holders[n].frames[SLOT_RIGHT]);
      }
    }
  }

  /**
   * Clears answer mode for page in every quiz layer of every slot and records false, so pages
   * built later do not reapply it.
   */
  public void clearQuizAnswer(int page) {
    for (PageSlot h : holders) {
      if (h != null && h.quizLayers != null && h.quizLayers.length > 0) {
        for (QuizLayer layer : h.quizLayers) {
          if (layer != null) {
            layer.clearMode(page);
          }
        }
      }
    }
    quizStates.put(page, false);
  }

  /**
   * Calls loadPageQuizzes on every quiz layer and sets quizSuspended, so instantiateItem does the
   * same for pages built later; resumeQuiz clears the flag.
   */
  public void suspendQuiz() {
    for (PageSlot h : holders) {
      if (h != null && h.quizLayers != null && h.quizLayers.length > 0) {
        for (QuizLayer layer : h.quizLayers) {
          if (layer != null) {
            layer.loadPageQuizzes();
          }
        }
      }
    }
    quizSuspended = true;
  }

  /**
   * Puts every quiz layer into answer mode for page and records it as selected, so instantiateItem
   * reapplies setMode(page) to pages built later.
   */
  public void showQuizAnswer(int page) {
    for (PageSlot h : holders) {
      if (h != null && h.quizLayers != null && h.quizLayers.length > 0) {
        for (QuizLayer layer : h.quizLayers) {
          if (layer != null) {
            layer.setMode(page);
          }
        }
      }
    }
    selectedPage = page;
    quizStates.put(page, true);
  }

  /**
   * Calls clearPageViews on every quiz layer and clears quizSuspended, so new pages no longer load
   * quizzes on creation.
   */
  public void resumeQuiz() {
    for (PageSlot h : holders) {
      if (h != null && h.quizLayers != null && h.quizLayers.length > 0) {
        for (QuizLayer layer : h.quizLayers) {
          if (layer != null) {
            layer.clearPageViews();
          }
        }
      }
    }
    quizSuspended = false;
  }

  /**
   * Reloads blur overlays with 1-based page numbers: the left side gets the left index + 1 and the
   * right side the left index + 2, e.g. left index 4 gives pages 5 and 6. In step-one mode only
   * the left side is touched.
   */
  public void setBlurVisible(boolean visible) {
    boolean isStepOne = pageSettings.isStepOne();
    for (PageSlot h : holders) {
      int page = h.pageIndexes[SLOT_LEFT];
      if (isStepOne) {
        if (h.blurLayers != null) {
          if (h.blurLayers[SLOT_LEFT] != null) {
            h.blurLayers[SLOT_LEFT].reloadBlurs((page + 1), visible);
          }
        }
      } else {
        if (h.blurLayers != null) {
          if (h.blurLayers[SLOT_LEFT] != null) {
            h.blurLayers[SLOT_LEFT].reloadBlurs((page + 1), visible);
          }
        }
        if (h.blurLayers != null) {
          if (h.blurLayers[SLOT_RIGHT] != null) {
            h.blurLayers[SLOT_RIGHT].reloadBlurs((page + 2), visible);
          }
        }
      }
    }
  }

  /**
   * Scrolls the slot for position toward index, posted to the view's message queue; only a
   * positive delta scrolls, so this never moves the view upward.
   */
  public void smoothScrollToPage(final int position, final int index) {
    int n = position % HOLDER_COUNT;
    LockableScrollView scrollView = holders[n].scrollView;
    if (scrollView != null) {
      final int delta = computeScrollDelta(scrollView.getScrollY(), index);
      if (delta > 0) {
        scrollView.post(new Runnable() {
          public void run() {
            scrollView.smoothScrollBy(0, delta);
          }
        });
      }
    }
  }

  /**
   * Puts the page images of slots with a positive index on hardware layers while a pinch runs;
   * onZoomEnded sets them back to no layer.
   */
  @Override
  public void onZoomStarted() {
    for (PageSlot holder : holders) {
      if (holder.index > 0 && holder.images != null
          && holder.images.length > 0) {
        for (ImageView image : holder.images) {
          if (image != null) {
            image.setLayerType(View.LAYER_TYPE_HARDWARE, null);
          }
        }
      }
    }
  }

  /**
   * Passes dragging to the scroll view of each slot that shows the current page on either side.
   */
  public void setScrollDragging(boolean dragging) {
    final int cx = pageSettings.getCurrentPage();
    for (PageSlot holder : holders) {
      if (holder.pageIndexes[SLOT_LEFT] == cx
          || holder.pageIndexes[SLOT_RIGHT] == cx) {
        holder.scrollView.setChildDragging(dragging);
      }
    }
  }

  @Override
  public void onZoomEnded() {
    for (PageSlot holder : holders) {
      if (holder.index > 0 && holder.images != null
          && holder.images.length > 0) {
        for (ImageView image : holder.images) {
          if (image != null) {
            image.setLayerType(View.LAYER_TYPE_NONE, null);
          }
        }
      }
    }
  }

  /**
   * Only stored; it takes effect at the next height recomputation while full screen is on.
   */
  public void setBottomInset(int height) {
    bottomInset = height;
  }

  /**
   * Adopts the saved flags and quiz array as they are; pages already built keep their state until
   * they are rebuilt.
   */
  public void restoreState(PageAdapterState state) {
    quizSuspended = state.quizSuspended;
    panelOpen = state.panelOpen;
    fullScreen = state.fullScreen;
    quizStates = state.quizStates;
    selectedPage = state.selectedPage;
  }

  /**
   * The slot is reset only if it still belongs to this position, since a later position sharing
   * the slot may already own it; the view is removed from the container either way. Only images
   * marked loaded, meaning filled by setPageBitmap, are recycled.
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object view) {
    View v = (View) view;
    int n = position % HOLDER_COUNT;
    if (holders[n].index == position) {
      holders[n].index = -1;
      holders[n].pageIndexes[SLOT_LEFT] = -1;
      holders[n].pageIndexes[SLOT_RIGHT] = -1;
      if (holders[n].loaded[SLOT_LEFT]) {
        ImageUtils.recycleImage(holders[n].images[SLOT_LEFT]);
      }
      if (holders[n].loaded[SLOT_RIGHT]) {
        ImageUtils.recycleImage(holders[n].images[SLOT_RIGHT]);
      }
      for (PageLayer layer : holders[n].linkLayers) {
        if (layer != null) {
          layer.clearViews();
        }
      }
      for (PageLayer layer : holders[n].quizLayers) {
        if (layer != null) {
          layer.clearViews();
        }
      }
      for (PageLayer layer : holders[n].noteLayers) {
        if (layer != null) {
          layer.clearViews();
        }
      }
    }
    container.removeView(v);
  }

  /**
   * Recomputes the height on the current slot's params object and assigns that one object to every
   * slot's scroll view, so afterwards they all share it. If the current slot has no scroll view,
   * only the flag is stored.
   */
  public void setFullScreen(boolean full) {
    final int cx = pageSettings.getCurrentPage();
    fullScreen = full;
    if (holders[cx % HOLDER_COUNT] != null
        && holders[cx % HOLDER_COUNT].scrollView != null) {
      ViewGroup.LayoutParams params =
        holders[cx % HOLDER_COUNT].scrollView.getLayoutParams();
      params.height = computeScrollHeight();
      for (PageSlot h : holders) {
        if (h != null && h.scrollView != null) {
          h.scrollView.setLayoutParams(params);
        }
      }
    }
  }

  /**
   * Passes enable to the scroll view of each slot that shows the current page on either side.
   */
  public void setScrollEnabled(boolean enable) {
    final int cx = pageSettings.getCurrentPage();
    for (PageSlot holder : holders) {
      if (holder.pageIndexes[SLOT_LEFT] == cx
          || holder.pageIndexes[SLOT_RIGHT] == cx) {
        holder.scrollView.setScrollEnabled(enable);
      }
    }
  }

  /**
   * The offset is truncated to an int, so 0.7 becomes 0; the restore runs later through the
   * queue's deferred post.
   */
  public void onPageScrolled(int pageIndex, float pageOffset) {
    scrollQueue.begin(pageIndex, (int) pageOffset);
    scrollQueue.postDeferred(new Runnable() {
      @Override
      public void run() {
        restoreScrollState();
      }
    });
  }

  /**
   * Fixed at construction; see computePageCount.
   */
  @Override
  public int getCount() {
    return pageCount;
  }

  /**
   * Stores the flag, then updates all scroll heights after 380 ms when opening or at once when
   * closing, posted through the current slot's scroll view. If that slot has no scroll view, no
   * update is scheduled.
   */
  public void setPanelOpen(final boolean open) {
    final int cx = pageSettings.getCurrentPage();
    panelOpen = open;
    final int n = cx % HOLDER_COUNT;
    if (holders[n] != null && holders[n].scrollView != null) {
      LockableScrollView scrollView = holders[n].scrollView;
      scrollView.postDelayed(new Runnable() {
        public void run() {
          updateScrollHeights();
        }
      }, open ? 380 : 0);
    }
  }

  /**
   * Fills each side whose page index equals position and which is not yet marked loaded, then
   * marks it so destroyItem recycles it; right sides are filled only in two-page mode. Null or
   * recycled bitmaps are ignored.
   */
  public void setPageBitmap(int position, Bitmap bitmap) {
    if (holders == null || bitmap == null || bitmap.isRecycled()) return;
    for (PageSlot holder : holders) {
      if (holder.pageIndexes[SLOT_LEFT] == position && !holder.loaded[SLOT_LEFT]) {
        holder.images[SLOT_LEFT].setImageBitmap(bitmap);
        holder.loaded[SLOT_LEFT] = true;
      }
    }
    if (pageSettings != null && pageSettings.getPageStep() == 2) {
      for (PageSlot holder : holders) {
        if (holder.pageIndexes[SLOT_RIGHT] == position && !holder.loaded[SLOT_RIGHT]) {
          holder.images[SLOT_RIGHT].setImageBitmap(bitmap);
          holder.loaded[SLOT_RIGHT] = true;
        }
      }
    }
  }

  /**
   * Builds the slot for position unless it already holds that position, in which case the existing
   * view is returned without being added again. page_fit is used for mode 1 or step one and takes
   * the single-page branch; every other case uses page_zoom and builds a spread.
   */
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Padding for single pages: offsetY on left and right, and offsetX on top and bottom except on
    // tablets, where it is 0.
    int pad1 = PageLayout.offsetY;
    int pad2 = tablet ? 0 : PageLayout.offsetX;
    int mode = pageSettings.getLayoutMode();
    int n = position % HOLDER_COUNT;
    if (holders[n].index != position) {
      //---------------------------------------------------------
      // INFLATE THE LAYOUT
      //---------------------------------------------------------
      final View pageView = (mode == 1 || pageSettings.isStepOne())
                            ? inflater.inflate(R.layout.page_fit,
                              container,
                              false)
                            : inflater.inflate(R.layout.page_zoom,
                              container,
                              false);
      holders[n].pageView = pageView;
      //---------------------------------------------------------
      // SET PAGE INDEXES TO THIS HOLDER
      //---------------------------------------------------------
      holders[n].index = position;
      // The left index is position times the step, e.g. position 3 with step 2 gives pages 6 and
      // 7.
      holders[n].pageIndexes[SLOT_LEFT] = position
                                          * pageSettings.getPageStep();
      holders[n].pageIndexes[SLOT_RIGHT] = holders[n].pageIndexes[SLOT_LEFT]
                                           + 1;
      //---------------------------------------------------------
      // CONSTRUCT UI DEPENDING ON THE LAYOUT USED
      //---------------------------------------------------------
      holders[n].scrollView =
        (LockableScrollView) pageView.findViewById(R.id.SCROLL_VIEW);
      holders[n].scrollView.setLayoutParams(applyScrollHeight(holders[n].scrollView));
      //---------------------------------------------------------
      // START BUILDING TWO PAGED PAGES
      //---------------------------------------------------------
      if (mode != 1 && !pageSettings.isStepOne()) {
        //---------------------------------------------------------
        // TWO PAGE - SHIFT INDEXES BACK WHEN NOT LEFT TO RIGHT
        //---------------------------------------------------------
        if (!BookConfig.isLeftToRight) {
          // Right-to-left spreads move back one page, so position 3 gives 5 and 6, and position 0
          // gives -1 and 0, which leaves the left side empty.
          holders[n].pageIndexes[SLOT_LEFT] -= 1;
          holders[n].pageIndexes[SLOT_RIGHT] -= 1;
        }
        holders[n].zoomLayer =
          (PinchZoomLayout) pageView.findViewById(R.id.PINCH_LAYOUT);
        holders[n].zoomLayer.setOnZoomListener(this);
        holders[n].zoomLayer.setZoomEnabled(zoomEnabled);
        //----------------------------------------------------------------------
        // LOAD LEFT PAGE BITMAP
        //----------------------------------------------------------------------
        final Bitmap leftBitmap;
        // Sides outside 0 to totalPages - 1 are skipped, leaving their views and layers unset.
        if ((holders[n].pageIndexes[SLOT_LEFT] >= 0)
            && (holders[n].pageIndexes[SLOT_LEFT] < BookConfig.totalPages)) {
          final int left = holders[n].pageIndexes[SLOT_LEFT];
          leftBitmap = pageSettings.loadPageBitmap(left);
          //-----------------------------------------------------------
          // LOAD LEFT IMAGE VIEW OBJECT
          //-----------------------------------------------------------
          holders[n].images[SLOT_LEFT] =
            (ImageView) pageView.findViewById(R.id.IMAGE_LEFT);
          holders[n].images[SLOT_LEFT].setLayoutParams(buildLayoutParams(holders[n].images[0]));
          holders[n].images[SLOT_LEFT].setImageBitmap(leftBitmap);
          //-----------------------------------------------------------
          // LEFT PEN DRAWING VIEW INFLATE
          //-----------------------------------------------------------
          holders[n].penLayers[SLOT_LEFT] = new PenCanvasView(context);
          holders[n].frames[SLOT_LEFT] =
            (FrameLayout) pageView.findViewById(R.id.FRAME_LEFT);
          holders[n].frames[SLOT_LEFT].setLayoutParams(buildLayoutParams(holders[n].frames[0]));
          holders[n].frames[SLOT_LEFT].addView(holders[n].penLayers[0]);
          holders[n].penLayers[SLOT_LEFT].loadDrawing(CachePaths.getPageFilePath(context, left));
          //-----------------------------------------------------------
          // LEFT PAGE OTHER LAYER INSTANTIATION
          //-----------------------------------------------------------
          holders[n].linkLayers[SLOT_LEFT] =
            (LinkLayer) pageView.findViewById(R.id.LINK_LEFT);
          holders[n].linkLayers[SLOT_LEFT].setLayoutParams(buildLayoutParams(holders[n].linkLayers[0]));
          // Link, quiz and blur layers take 1-based page numbers; the note layer below takes the
          // 0-based index.
          holders[n].linkLayers[SLOT_LEFT].setPageNumber(left + 1);
          holders[n].quizLayers[SLOT_LEFT] =
            (QuizLayer) pageView.findViewById(R.id.QUIZ_LEFT);
          holders[n].quizLayers[SLOT_LEFT].setLayoutParams(buildLayoutParams(holders[n].quizLayers[0]));
          holders[n].quizLayers[SLOT_LEFT].setPageNumber(left + 1);
          if (quizSuspended) {
            holders[n].quizLayers[SLOT_LEFT].loadPageQuizzes();
          }
          // Reapplies answer mode for the selected page only if it is still marked as shown.
          if (quizStates.get(selectedPage, false)) {
            holders[n].quizLayers[SLOT_LEFT].setMode(selectedPage);
          }
          //-----------------------------------------------------------
          // LEFT BLIND MODE LAYER INSTANTIATION (OPTIONAL)
          //-----------------------------------------------------------
          if (BookConfig.isBlindMode) {
            // In blind mode the quiz layer is hidden and a blur layer, sized from the quiz layer's
            // params, is set up in its place.
            holders[n].quizLayers[SLOT_LEFT].setVisibility(View.GONE);
            holders[n].blurLayers[SLOT_LEFT] =
              (BlurLayer) pageView.findViewById(R.id.BLUR_LEFT);
            holders[n].blurLayers[SLOT_LEFT].setLayoutParams(
              buildLayoutParams(holders[n].quizLayers[SLOT_LEFT]));
            holders[n].blurLayers[SLOT_LEFT].setPageNumber(left + 1);
          }
          holders[n].noteLayers[SLOT_LEFT] =
            (NoteLayer) pageView.findViewById(R.id.NOTE_LEFT);
          holders[n].noteLayers[SLOT_LEFT].setPageNumber(left);
          // Marked not loaded even though a bitmap was just set, so destroyItem recycles only
          // bitmaps supplied later by setPageBitmap.
          holders[n].loaded[SLOT_LEFT] = false;
        }
        //----------------------------------------------------------------------
        // LOAD RIGHT PAGE BITMAP
        //----------------------------------------------------------------------
        final Bitmap rightBitmap;
        if ((holders[n].pageIndexes[SLOT_RIGHT] >= 0)
            && (holders[n].pageIndexes[SLOT_RIGHT] < BookConfig.totalPages)) {
          final int right = holders[n].pageIndexes[SLOT_RIGHT];
          rightBitmap = pageSettings.loadPageBitmap(right);
          //-----------------------------------------------------------
          // LOAD RIGHT IMAGE VIEW OBJECT
          //-----------------------------------------------------------
          holders[n].images[SLOT_RIGHT] =
            (ImageView) pageView.findViewById(R.id.IMAGE_RIGHT);
          holders[n].images[SLOT_RIGHT].setLayoutParams(
            buildLayoutParams(holders[n].images[SLOT_RIGHT]));
          holders[n].images[SLOT_RIGHT].setImageBitmap(rightBitmap);
          //-----------------------------------------------------------
          // PEN DRAWING VIEW INFLATE
          //-----------------------------------------------------------
          holders[n].penLayers[SLOT_RIGHT] = new PenCanvasView(context);
          holders[n].frames[SLOT_RIGHT] =
            (FrameLayout) pageView.findViewById(R.id.FRAME_RIGHT);
          holders[n].frames[SLOT_RIGHT].setLayoutParams(buildLayoutParams(holders[n].frames[SLOT_RIGHT]));
          holders[n].frames[SLOT_RIGHT].addView(holders[n].penLayers[SLOT_RIGHT]);
          holders[n].penLayers[SLOT_RIGHT].loadDrawing(CachePaths.getPageFilePath(context,
            right));
          //-----------------------------------------------------------
          // RIGHT PAGE OTHER LAYER INSTANTIATION
          //-----------------------------------------------------------
          holders[n].linkLayers[SLOT_RIGHT] =
            (LinkLayer) pageView.findViewById(R.id.LINK_RIGHT);
          holders[n].linkLayers[SLOT_RIGHT].setLayoutParams(
            buildLayoutParams(holders[n].linkLayers[SLOT_RIGHT]));
          holders[n].linkLayers[SLOT_RIGHT].setPageNumber(right + 1);
          holders[n].quizLayers[SLOT_RIGHT] =
            (QuizLayer) pageView.findViewById(R.id.QUIZ_RIGHT);
          holders[n].quizLayers[SLOT_RIGHT].setLayoutParams(
            buildLayoutParams(holders[n].quizLayers[SLOT_RIGHT]));
          holders[n].quizLayers[SLOT_RIGHT].setPageNumber(right + 1);
          if (quizSuspended) {
            holders[n].quizLayers[SLOT_RIGHT].loadPageQuizzes();
          }
          if (quizStates.get(selectedPage, false)) {
            holders[n].quizLayers[SLOT_RIGHT].setMode(selectedPage);
          }
          //-----------------------------------------------------------
          // RIGHT BLIND MODE LAYER INSTANTIATION (OPTIONAL)
          //-----------------------------------------------------------
          if (BookConfig.isBlindMode) {
            holders[n].quizLayers[SLOT_RIGHT].setVisibility(View.GONE);
            holders[n].blurLayers[SLOT_RIGHT] =
              (BlurLayer) pageView.findViewById(R.id.BLUR_RIGHT);
            holders[n].blurLayers[SLOT_RIGHT].setLayoutParams(
              buildLayoutParams(holders[n].quizLayers[SLOT_RIGHT]));
            holders[n].blurLayers[SLOT_RIGHT].setPageNumber(right + 1);
          }
          holders[n].noteLayers[SLOT_RIGHT] =
            (NoteLayer) pageView.findViewById(R.id.NOTE_RIGHT);
          holders[n].noteLayers[SLOT_RIGHT].setPageNumber(right);
          holders[n].loaded[SLOT_RIGHT] = false;
        }
      }
      //------------------------------------------
      // SINGLE PAGING PROCESS
      //------------------------------------------
      else {
        //----------------------------------------------------------------------
        // LOAD PAGE BITMAP
        //----------------------------------------------------------------------
        final Bitmap bitmap = pageSettings.loadPageBitmap(position);
        holders[n].zoomLayer =
          (PinchZoomLayout) pageView.findViewById(R.id.PINCH_LAYOUT);
        holders[n].zoomLayer.setOnZoomListener(this);
        // Mode 1 always allows zoom; otherwise the resource flag or landscape orientation enables
        // it.
        if (mode == 1) {
          holders[n].zoomLayer.setZoomEnabled(true);
        } else {
          holders[n].zoomLayer.setZoomEnabled(zoomEnabled
                                              || BookConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        //-----------------------------------------------------------
        // LOAD IMAGE VIEW OBJECT
        //-----------------------------------------------------------
        holders[n].images[0] =
          (ImageView) pageView.findViewById(R.id.IMAGE_SINGLE);
        holders[n].images[0].setLayoutParams(buildLayoutParams(holders[n].images[0]));
        holders[n].images[0].setImageBitmap(bitmap);
        if (pageSettings.isDoublePage()) {
          holders[n].images[0].setLayerType(View.LAYER_TYPE_NONE, null);
        }
        //-----------------------------------------------------------
        // PEN DRAWING VIEW INFLATE
        //-----------------------------------------------------------
        holders[n].penLayers[0] = new PenCanvasView(context);
        holders[n].frames[0] =
          (FrameLayout) pageView.findViewById(R.id.FRAME_SINGLE);
        // The frame gets the offsets as margins in landscape and as padding in portrait below,
        // while the link, quiz and blur layers always get padding.
        holders[n].frames[0].setLayoutParams(buildMarginParams(holders[n].frames[0]));
        holders[n].frames[0].addView(holders[n].penLayers[0]);
        holders[n].penLayers[0].loadDrawing(CachePaths.getPageFilePath(context, position));
        //-----------------------------------------------------------
        // OTHER LAYER INSTANTIATION
        //-----------------------------------------------------------
        if (BookConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
          holders[n].frames[0].setPadding(pad1, pad2, pad1, pad2);
        }
        holders[n].linkLayers[0] =
          (LinkLayer) pageView.findViewById(R.id.LINK_SINGLE);
        holders[n].linkLayers[0].setPadding(pad1, pad2, pad1, pad2);
        holders[n].linkLayers[0].setPageNumber(position + 1);
        holders[n].quizLayers[0] =
          (QuizLayer) pageView.findViewById(R.id.QUIZ_SINGLE);
        holders[n].quizLayers[0].setPadding(pad1, pad2, pad1, pad2);
        holders[n].quizLayers[0].setPageNumber(position + 1);
        if (quizSuspended) {
          holders[n].quizLayers[0].loadPageQuizzes();
        }
        if (quizStates.get(selectedPage, false)) {
          holders[n].quizLayers[0].setMode(selectedPage);
        }
        //-----------------------------------------------------------
        // BLIND MODE LAYER INSTANTIATION (OPTIONAL)
        //-----------------------------------------------------------
        if (BookConfig.isBlindMode) {
          holders[n].quizLayers[0].setVisibility(View.GONE);
          holders[n].blurLayers[0] =
            (BlurLayer) pageView.findViewById(R.id.BLUR_SINGLE);
          holders[n].blurLayers[0].setPadding(pad1, pad2, pad1, pad2);
          holders[n].blurLayers[0].setPageNumber(position + 1);
        }
        holders[n].noteLayers[0] =
          (NoteLayer) pageView.findViewById(R.id.NOTE_SINGLE);
        holders[n].noteLayers[0].setPageNumber(position);
        holders[n].loaded[0] = false;
      }
      // The view is added to the container only when newly built, so the pager never receives the
      // same view twice.
      container.addView(holders[n].pageView);
    }
    return holders[n].pageView;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself, so the object is compared with the view directly.
    return view.equals(object);
  }

  /**
   * Builds the pages again; getItemPosition answers POSITION_NONE, so every item is re-instantiated.
   */
  public void reloadPage() {
    notifyDataSetChanged();
  }

  /**
   * Returns the view of the slot whose left page equals the current page, or null if none does.
   */
  public View getCurrentView() {
    final int currentPage = pageSettings.getCurrentPage();
    if (holders != null) {
      for (PageSlot holder : holders) {
        if (holder.pageIndexes[SLOT_LEFT] == currentPage) {
          return holder.pageView;
        }
      }
    }
    return null;
  }

  @Override
  public int getItemPosition(Object object) {
    return -2;
  }
}
