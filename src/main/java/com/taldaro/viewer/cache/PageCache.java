/*
 * Holds one process-wide instance with three page bitmap slots, picked by page number modulo
 * three, plus the screen geometry used to place a page. initScreen measures the display, chooses
 * layout mode 1 (portrait) or 2 (landscape), clamps the page step and pushes the page rectangle
 * into PageLayout; composition reads those sizes and offsets, so it must run first.
 * getBitmapForPage fills slots from PageImages and, in single-page mode, composes a screen-sized
 * bitmap with overlays. showPage shows a ready slot or a placeholder, and the waiting view is
 * updated once that page is composed. showPage, applyRendered, getCroppedBitmap and
 * getBitmapForPage hold the instance lock while they touch slots.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.res.R;

/**
 * Caches recently rendered page bitmaps in memory.
 */
public class PageCache {
    /**
     * Pages with the same remainder share a slot and evict each other: pages 1, 4 and 7 all use
     * slot 1.
     */
    private static final int SLOT_COUNT = 3;
    /**
     * Set only through setCurrentPage; thumbnails, getCurrentBitmap and the alignment helpers read
     * it.
     */
    private int currentPage;
    private boolean paused = false;

    private Context context;
    private static PageCache instance;
    /**
     * Remembers the view last given to showPage and the page it is waiting for.
     */
    private PageTarget target;
    private PageSlot[] slots;
    /**
     * Keyed by page index and filled only by loadPageBitmap, separately from the slots.
     */
    private ThumbnailCache bitmapCache;

    /**
     * Set by initScreen: 1 when the screen is taller than wide, otherwise 2, including a square
     * screen.
     */
    private int layoutMode = 1;
    /**
     * Meant to be 1 or 2. The alignment methods divide by it, so it must never be zero.
     */
    private int pageStep = 1;
    /**
     * Copy of the last composed single-page canvas taken before the preview layer is drawn. It is
     * recycled at the start of the next single-page getBitmapForPage call.
     */
    private Bitmap pageBitmap;
    /**
     * The top and left margins of the page rectangle. Composition fills the screen minus twice
     * each margin.
     */
    private int offsetTop;
    private int offsetLeft;
    private int screenWidth;
    private int screenHeight;
    private int pageWidth;
    private int pageHeight;

    /**
     * A page of -1 marks an empty slot. ready turns true once renderSlot has drawn overlays into
     * the slot's bitmap.
     */
    private static class PageSlot {
    	public int page = -1;
    	public Bitmap bitmap;
    	public boolean ready = false;
    }

    /**
     * pending is true while the view shows the placeholder and still expects this page.
     */
    private static class PageTarget {
        public int page = -1;
        public ImageView view;
        public boolean pending = false;
    }

    /**
     * Private, so callers go through getInstance. The context given on first creation is kept
     * until release.
     */
    private PageCache(Context context) {
        this.context = context;
        this.target = new PageTarget();
        this.slots = new PageSlot[SLOT_COUNT];

        for (int i = 0; i < SLOT_COUNT; i++) {
            this.slots[i] = new PageSlot();
        }

        this.bitmapCache = ThumbnailCache.getInstance(context);
    }

    /**
     * Takes the page rectangle for the current mode and step from PageLayout. In landscape with
     * one page per screen, the top offset is replaced by PageLayout.computeTopOffset. It then
     * hands step, page width, the stored screen height, the offsets and the given width back to
     * PageLayout.
     */
    private void updateLayout(int screenWidth, int screenHeight) {
        Rect pageRect = PageLayout.getPageRect(layoutMode, pageStep, screenWidth, screenHeight);
        this.offsetTop = pageRect.top;
        this.offsetLeft = pageRect.left;
        this.pageWidth = pageRect.width();
        this.pageHeight = pageRect.height();

        if (layoutMode == 2 && pageStep == 1) {
            this.offsetTop = PageLayout.computeTopOffset(screenWidth, screenHeight);
        }

        PageLayout.setPageLayout(pageStep, pageWidth, this.screenHeight, offsetTop, offsetLeft, screenWidth);
    }

    /**
     * Acts only in single-page mode and expects the slot to already hold this page's source
     * bitmap. It copies that bitmap onto a white book-sized bitmap, draws icons and frames at zero
     * offset and scale 1, then swaps the new bitmap into the slot.
     */
    private void renderSlot(int pageNumber) {
        if (BookConfig.isSinglePageMode()) {
            Bitmap slotBitmap = Bitmap.createBitmap(PageLayout.bookWidth, PageLayout.bookHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(slotBitmap);
            canvas.drawColor(Color.WHITE);

            int slotIndex = pageNumber % SLOT_COUNT;
            canvas.drawBitmap(slots[slotIndex].bitmap, 0, 0, null);

            PageRenderer.drawOverlayIcons(context, canvas, pageNumber, 0, 0, 1);
            PageRenderer.drawFrameOverlays(context, canvas, pageNumber, 0, 0, 1);

            // The source can be recycled here because its pixels were already copied into
            // slotBitmap. Marking the slot ready stops showPage from rendering it again.
            slots[slotIndex].bitmap.recycle();
            slots[slotIndex].bitmap = slotBitmap;
            slots[slotIndex].ready = true;
        }
    }

    /**
     * Only acts when a showPage call is still waiting for this exact page. The work is queued with
     * View.post so applyRendered runs on the view's UI thread.
     */
    private void postRender(final int pageNumber) {
        if (target.pending && target.page == pageNumber) {
            target.view.post(new Runnable() {
                @Override
                public void run() {
                    applyRendered(pageNumber);
                }
            });
        }
    }

    /**
     * Uses double-checked creation, so concurrent first calls build one instance. Later contexts
     * are ignored until release clears it.
     */
    public static PageCache getInstance(Context context) {
        if (instance == null) {
            synchronized (PageCache.class) {
                if (instance == null) {
                    instance = new PageCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the UI thread, queued by postRender. It finishes the slot, shows it and clears
     * pending so later renders of the same page are not posted again.
     */
    private void applyRendered(int pageNumber) {
        synchronized (this) {
            renderSlot(pageNumber);
            Bitmap slotBitmap = slots[pageNumber % SLOT_COUNT].bitmap;
            target.view.setImageBitmap(slotBitmap);
            target.pending = false;
        }
    }

    /**
     * Recycles the thumbnail cache, the composed copy and every live slot bitmap. Clearing
     * instance makes the next getInstance build a fresh cache with empty slots.
     */
    public void release() {
        if (bitmapCache != null) {
            bitmapCache.release();
        }
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            pageBitmap.recycle();
        }
        if (slots != null) {
            for (final PageSlot slot : slots) {
                if (slot != null && slot.bitmap != null && !slot.bitmap.isRecycled()) {
                    slot.bitmap.recycle();
                }
            }
        }
        instance = null;
    }

    /**
     * The target is recorded before the check, so a later composition of this page finds it.
     * Example: slot 2 holds page 5 and showPage(view, 8) is called; 8 % 3 = 2, the slot's page is
     * not 8, so the placeholder is shown and pending is set until getBitmapForPage(8) posts the
     * real page.
     */
    public synchronized void showPage(final ImageView targetView, final int pageNumber) {
        int slotIndex = pageNumber % SLOT_COUNT;
        target.page = pageNumber;
        target.view = targetView;

        boolean slotAvailable = slots[slotIndex].page == pageNumber &&
            slots[slotIndex].bitmap != null && !slots[slotIndex].bitmap.isRecycled();

        if (slotAvailable) {
            if (!slots[slotIndex].ready) {
                renderSlot(pageNumber);
            }
            target.pending = false;
            target.view.setImageBitmap(slots[slotIndex].bitmap);
        } else {
            target.pending = true;
            target.view.setImageResource(R.drawable.page_placeholder);
        }
    }

    public void setCurrentPage(int pageNumber) {
        this.currentPage = pageNumber;
    }

    /**
     * Portrait or BookConfig.orientation 2 forces a step of 1. In landscape the value is stored
     * unchecked. Because it reads layoutMode, initScreen calls it only after setting the mode.
     */
    public void setPageStep(int pageStep) {
        boolean isPortrait = layoutMode == 1;
        boolean isSinglePage = BookConfig.orientation == 2;

        if (isPortrait || isSinglePage) {
            this.pageStep = 1;
        } else {
            this.pageStep = pageStep;
        }
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
    }

    /**
     * getSize can leave out the navigation bar. When the extendForNavigationBar resource is true,
     * the bar height is added to the height if ScreenUtils.hasNavigationBar reports one, otherwise
     * to the width. Example: 1080x1794 with a visible 126-pixel bar becomes 1080x1920, giving
     * layout mode 1. The mode, then the step, then the page rectangle must be set in that order,
     * because each depends on the one before.
     */
    public void initScreen(int pageWidth) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point screenSize = new Point();
        display.getSize(screenSize);

        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Resources resources = context.getResources();
            boolean hasNavigationBar = resources.getBoolean(R.bool.extendForNavigationBar);

            if (hasNavigationBar) {
                boolean navBarVisible = ScreenUtils.hasNavigationBar(context);
                int navigationBarHeight = ScreenUtils.getNavigationBarHeight(context);

                if (navBarVisible) {
                    screenHeight += navigationBarHeight;
                } else {
                    screenWidth += navigationBarHeight;
                }
            }
        }

        layoutMode = (screenHeight > screenWidth ? 1 : 2);

        setPageStep(pageWidth);
        updateLayout(screenWidth, screenHeight);
        PageLayout.setViewBounds(screenWidth, screenHeight);
    }

    /**
     * Flips between 1 and 2 without the clamp that setPageStep applies, then recomputes the page
     * rectangle. In portrait, getPageStep still reports 1.
     */
    public int togglePageStep() {
        if (pageStep == 1) {
            pageStep = 2;
        } else {
            pageStep = 1;
        }

        updateLayout(screenWidth, screenHeight);
        return pageStep;
    }

    /**
     * Tablets get half size and other devices size divided by 1.5, truncated. Example: 1200x1600
     * gives 600x800 on a tablet and 800x1066 otherwise. The preview is then drawn over the whole
     * thumbnail, and only tablets get the centred badge.
     */
    public Bitmap createThumbnail(boolean isTablet) {
        Bitmap sourceBitmap = PageImages.loadImageByIndex(currentPage);
        int width = sourceBitmap.getWidth();

        int thumbWidth = isTablet ? width / 2 : (int) (width / 1.5);
        int thumbHeight = isTablet ? sourceBitmap.getHeight() / 2 : (int) (sourceBitmap.getHeight() / 1.5);

        Bitmap thumbnail = Bitmap.createScaledBitmap(sourceBitmap, thumbWidth, thumbHeight, true);
        Canvas canvas = new Canvas(thumbnail);

        sourceBitmap.recycle();
        PageRenderer.drawPageBitmap(context, canvas, currentPage, thumbWidth, thumbHeight);

        if (isTablet) {
            PageRenderer.drawWatermark(context, canvas);
        }

        return thumbnail;
    }

    /**
     * x, y, width and height are in the source bitmap's pixels. When the slot holds another page,
     * a bitmap is loaded just for this crop and not stored in the slot.
     */
    public Bitmap getCroppedBitmap(int pageNumber, int x, int y, int width, int height) {
        final int slotIndex = pageNumber % SLOT_COUNT;
        synchronized (this) {
            Bitmap pageBitmap = slots[slotIndex].bitmap;

            boolean needsLoad = slots[slotIndex].page != pageNumber ||
                pageBitmap == null || pageBitmap.isRecycled();

            if (needsLoad) {
                pageBitmap = PageImages.loadImageByIndex(pageNumber);
            }

            return Bitmap.createBitmap(pageBitmap, x, y, width, height);
        }
    }

    public int getAlignedCurrent() {
        return alignPageIndex(currentPage);
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Portrait reports the full screen, while landscape reports the page rectangle;
     * getDisplayWidth does the same.
     */
    public int getDisplayHeight() {
        return layoutMode == 1 ?
            screenHeight : pageHeight;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Portrait always reports 1, whatever pageStep holds.
     */
    public int getPageStep() {
        return layoutMode == 1 ?
            1 : pageStep;
    }

    public int getDisplayWidth() {
        return layoutMode == 1 ?
            screenWidth : pageWidth;
    }

    public Bitmap getPageBitmap() {
        return pageBitmap;
    }

    public int getNextPage() {
        return alignNextIndex(currentPage + 1);
    }

    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * Example with step 2, left to right and currentPage 5: alignPageIndex(5) gives 4 and
     * alignNextIndex(6) gives 5, so pages 4 and 5 count as shown. With a step of one, only
     * currentPage itself counts.
     */
    public boolean isShownPage(int pageNumber) {
        boolean isSinglePage = isStepOne() && getCurrentPage() == pageNumber;
        boolean isDoubleShown = isDoubleSpread() &&
            (getAlignedCurrent() == pageNumber || getNextPage() == pageNumber);

        return isSinglePage || isDoubleShown;
    }

    public boolean isDoublePage() {
        return layoutMode == 2;
    }

    public boolean isStepOne() {
        return getPageStep() == 1;
    }

    public boolean isPortrait() {
        return layoutMode == 1;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDoubleSpread() {
        return layoutMode == 2 && pageStep == 2;
    }

    /**
     * Two pages share the screen, so each page and its quiz text is drawn smaller.
     */
    public boolean isCompactMode() {
        return isDoubleSpread();
    }

    public Bitmap getCurrentBitmap() {
        return getBitmapForPage(currentPage);
    }

    /**
     * In single-page mode, the previous composed copy is freed and a slot bitmap holding another
     * page is recycled before reloading. A reload resets ready so the slot is re-rendered before
     * showPage displays it. The single-page path returns a new screen-sized bitmap that the caller
     * owns. The other path returns the slot bitmap itself, which a later call for a page sharing
     * the slot can recycle.
     */
    public Bitmap getBitmapForPage(int pageNumber) {
        synchronized (this) {
            final int slotIndex = pageNumber % SLOT_COUNT;

            if (BookConfig.isSinglePageMode()) {
                if (pageBitmap != null && !pageBitmap.isRecycled()) {
                    pageBitmap.recycle();
                }

                boolean pageChanged = slots[slotIndex].page != pageNumber &&
                    slots[slotIndex].bitmap != null && !slots[slotIndex].bitmap.isRecycled();
                if (pageChanged) {
                    slots[slotIndex].bitmap.recycle();
                }
            }

            boolean needsLoad = slots[slotIndex].page != pageNumber ||
                slots[slotIndex].bitmap == null || slots[slotIndex].bitmap.isRecycled();
            if (needsLoad) {
                slots[slotIndex].bitmap = PageImages.loadImageByIndex(pageNumber);
                slots[slotIndex].page = pageNumber;
                slots[slotIndex].ready = false;
            }

            if (BookConfig.isSinglePageMode() && slots != null && slots[slotIndex].bitmap != null) {
                Bitmap canvasBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
                // The page is scaled into the screen minus the margins on both sides and drawn at
                // the left and top offsets. Overlays use the same offsets with PageLayout.scale.
                Bitmap pageBitmap = Bitmap.createScaledBitmap(slots[slotIndex].bitmap,
                    screenWidth - offsetLeft * 2, screenHeight - offsetTop * 2, true);

                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(pageBitmap, offsetLeft, offsetTop, null);

                PageRenderer.drawOverlayIcons(context, canvas, pageNumber, offsetTop, offsetLeft, PageLayout.scale);
                PageRenderer.drawFrameOverlays(context, canvas, pageNumber, offsetTop, offsetLeft, PageLayout.scale);

                // The copy is taken before drawPageImage, so pageBitmap holds the page and
                // overlays without the preview layer that canvasBitmap gets.
                this.pageBitmap = Bitmap.createBitmap(canvasBitmap);
                PageRenderer.drawPageImage(context, canvas, pageNumber,
                    screenWidth - offsetLeft * 2, screenHeight - offsetTop * 2);

                postRender(pageNumber);

                return canvasBitmap;
            }

            return slots[slotIndex].bitmap;
        }
    }

    /**
     * For a spread, left to right moves an even index down to the odd page before it, and right to
     * left moves an odd index down to the even page. Examples with step 2: index 6 gives 5 left to
     * right and 6 right to left. With step 1 every index is aligned, so left to right always
     * subtracts one and right to left never does.
     */
    public int alignNextIndex(int index) {
        boolean isLeftToRight = BookConfig.isLeftToRight;
        boolean isAligned = index % pageStep == 0;
        if (isLeftToRight && isAligned) {
            --index;
        }

        boolean isMisaligned = index % pageStep > 0;
        if (!isLeftToRight && isMisaligned) {
            --index;
        }

        return index;
    }

    /**
     * With step 2, left to right gives odd indexes minus one and right to left gives even indexes
     * minus one. Example: 5 gives 4 left to right, and getNextPage then gives 5. Right to left, 5
     * stays 5 and the next page is 6.
     */
    public int alignPageIndex(int index) {
        boolean isLeftToRight = BookConfig.isLeftToRight;
        boolean isMisaligned = index % pageStep > 0;
        if (isLeftToRight && isMisaligned) {
            --index;
        }

        boolean isOnBoundary = index % pageStep == 0;
        if (!isLeftToRight && isOnBoundary) {
            --index;
        }

        return index;
    }

    /**
     * On a cache miss, single-page mode needs initScreen's screen size and a non-null drawable. It
     * then draws the page inside the margins with icons, frames and preview on a white
     * screen-sized bitmap. Otherwise a BitmapDrawable is stretched to width times
     * PageLayout.aspectRatio in height; for example, width 1000 with ratio 1.4 gives 1000x1400.
     */
    public Bitmap loadPageBitmap(int index) {
        Bitmap cachedBitmap = bitmapCache.get(index);

        boolean needsLoad = cachedBitmap == null || cachedBitmap.isRecycled();
        if (needsLoad) {
            Drawable drawable = PageImages.getDrawable(index);

            if (BookConfig.isSinglePageMode()) {
                boolean canCompose = screenWidth > 0 && screenHeight > 0 && drawable != null;
                if (canCompose) {
                    cachedBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(cachedBitmap);
                    canvas.drawColor(Color.WHITE);

                    drawable.setBounds(offsetLeft, offsetTop, screenWidth - offsetLeft, screenHeight - offsetTop);
                    drawable.draw(canvas);

                    PageRenderer.drawOverlayIcons(context, canvas, index, offsetTop, offsetLeft, PageLayout.scale);
                    PageRenderer.drawFrameOverlays(context, canvas, index, offsetTop, offsetLeft, PageLayout.scale);
                    PageRenderer.drawPageImage(context, canvas, index,
                        screenWidth - offsetLeft * 2, screenHeight - offsetTop * 2);
                }
            } else if (drawable instanceof BitmapDrawable) {
                Bitmap sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
                int scaledHeight = (int) (sourceBitmap.getWidth() * PageLayout.aspectRatio);
                cachedBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth(), scaledHeight, true);
            }

            // Whatever is left is stored as is, even when nothing was composed and the value is
            // null or the recycled cached bitmap.
            bitmapCache.put(index, cachedBitmap);
        }

        return cachedBitmap;
    }
}
