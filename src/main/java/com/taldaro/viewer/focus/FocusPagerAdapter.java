/*
 * Supplies the slider's pages from a list of FocusPage crops, inflating a view for each position
 * and storing its views in one of three reused FocusPageHolder slots. Each page shows the crop cut
 * from the page cache, its quiz and link layers, and a pen canvas loaded from the page's saved
 * drawing. The activity reaches a page's views only through these holders, by slider position
 * modulo three. Positions three apart share a holder, and the one instantiated last owns it. Pages
 * are sorted by group id on construction.
 */
package com.taldaro.viewer.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.PenDrawerView;

import java.util.ArrayList;
import java.util.Collections;

public class FocusPagerAdapter extends PagerAdapter {
    // Pages share this many holders, picked by position modulo the count.
    private static final int WINDOW_SIZE = 3;

    private LayoutInflater inflater;
    private PageCache renderer;
    private ArrayList<FocusPage> pages;
    private FocusPageHolder[] holders;

    /**
     * Sorts the given list in place, so the caller's list is reordered too.
     */
    public FocusPagerAdapter(Context context, ArrayList<FocusPage> focusPages) {
        inflater = LayoutInflater.from(context);
        renderer = PageCache.getInstance(context);
        pages = focusPages;
        holders = new FocusPageHolder[WINDOW_SIZE];

        for (int i = 0; i < WINDOW_SIZE; i++) {
            holders[i] = new FocusPageHolder();
        }
        sortPages();
    }

    private Bitmap renderPage(FocusPage focusPage) {
        return renderer.getCroppedBitmap(
                focusPage.pageNumber,
                focusPage.left, focusPage.top,
                focusPage.width, focusPage.height
        );
    }

    public FocusPage getPage(int position) {
        return pages.get(position);
    }

    /**
     * Returns 0 when no page has the group, the same result as a match at the first page.
     */
    public int indexOfGroup(int groupId) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).groupId == groupId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * page is compared with pageNumber + 1, and the result is 0 when nothing matches.
     */
    public int indexOfPage(int page) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).pageNumber + 1 == page) {
                return i;
            }
        }
        return 0;
    }

    public int[] pageNumbers() {
        // Each number is one higher than the stored pageNumber, in list order.
        int[] out = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            out[i] = pages.get(i).pageNumber + 1;
        }
        return out;
    }

    public ArrayList<QuizItemView> collectQuizLinks() {
        // Gathers quiz views from all three holders, so pages held off screen count too.
        ArrayList<QuizItemView> items = new ArrayList<>();
        for (FocusPageHolder holder : holders) {
            if (holder != null && holder.quizLayer != null) {
                items.addAll(holder.quizLayer.getQuizLinks());
            }
        }
        return items;
    }

    public boolean hasPenDrawing() {
        for (FocusPageHolder holder : holders) {
            // Holders never instantiated have a null canvas and are skipped.
            if (holder.penCanvas != null && holder.penCanvas.isDrawn()) {
                return true;
            }
        }
        return false;
    }

    public void updatePages(ArrayList<FocusPage> newPages) {
        // A holder is rebound only if it was instantiated and still holds the same index in the
        // new list. With positions 0 to 4, index 4 maps to holder 1 and rebinds it only if that
        // holder last showed position 4. The list is replaced afterwards, so other slots get the
        // new crops only when instantiated again.
        if (holders != null && holders.length != 0 && newPages != null) {

            for (int i = 0; i < newPages.size(); i++) {
                FocusPage focusPage = newPages.get(i);
                int index = i % WINDOW_SIZE;
                if (holders[index] != null &&
                        holders[index].imageView != null && holders[index].position == i) {
                    holders[index].pageNumber = focusPage.pageNumber;
                    holders[index].page = focusPage;
                    holders[index].bind(focusPage.layoutWidth, focusPage.layoutHeight);
                }
            }
            pages = newPages;
        }
    }

    public void detachPenDrawer(PenDrawerView view, int position) {
        // A negative position gives a negative remainder in Java, and the index check ignores it.
        int index = position % WINDOW_SIZE;
        if (index >= 0 && holders[index] != null) {
            holders[index].detachPenDrawer(view);
        }
    }

    public void attachPenDrawer(PenDrawerView view, int position) {
        int index = position % WINDOW_SIZE;
        if (index >= 0 && holders[index] != null) {
            holders[index].attachPenDrawer(view);
        }
    }

    public void refreshQuizLayers(boolean drawMode) {
        // Does nothing outside draw mode. In draw mode, each bound holder reloads the crop at its
        // position from the current list.
        if (holders == null || holders.length == 0) {
            return;
        }

        for (FocusPageHolder holder : holders) {
            if (drawMode && holder != null && holder.position >= 0) {
                holder.quizLayer.loadFocusPage(pages.get(holder.position));
            }
        }
    }

    public void restoreQuizState(int position) {
        int index = position % WINDOW_SIZE;
        // Reloads only if the holder still belongs to this position, so a reused holder is left
        // alone.
        if (holders != null && holders[index].position == position) {
            holders[index].quizLayer.loadFocusPage(holders[index].page);
        }
    }

    public void resizePage(int position, int quizOffset, int visibleHeight) {
        // Scrolls the page down by quizOffset minus visibleHeight when that is positive; 900 and
        // 600 scroll 300 pixels.
        int index = position % WINDOW_SIZE;
        if (index >= 0 && holders[index] != null) {
            holders[index].scrollToOffset(quizOffset, visibleHeight);
        }
    }

    public void sortPages() {
        // Ascending by group id, and a null entry or equal ids compare as equal. Collections.sort
        // is stable, so pages that share a group keep their order.
        Collections.sort(pages, (lhs, rhs) -> {
            if (lhs == null || rhs == null || lhs.groupId == rhs.groupId) {
                return 0;
            }
            return lhs.groupId > rhs.groupId ? 1 : -1;
        });
    }

    public void resetQuizLayers() {
        for (FocusPageHolder holder : holders) {
            if (holder != null && holder.quizLayer != null) {
                holder.quizLayer.clearFocusPage(holder.page);
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only the view is removed, and its holder keeps the references until the slot is reused.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fresh view is inflated each time, and its views replace whatever the slot for position
        // % 3 held. After sizing, the cropped bitmap, both layers and a new pen canvas are set up.
        // A ZoomLevel event is then posted with the page number.
        FocusPage focusPage = pages.get(position);
        View view = inflater.inflate(R.layout.focus_page_item, container, false);

        int index = position % WINDOW_SIZE;
        holders[index].position = position;
        holders[index].pageNumber = focusPage.pageNumber;
        holders[index].page = focusPage;

        holders[index].scrollView = view.findViewById(R.id.scrollView);
        holders[index].pinchLayout = view.findViewById(R.id.pinchLayout);
        holders[index].imageView = view.findViewById(R.id.pageImage);
        holders[index].quizLayer = view.findViewById(R.id.quizLayer);
        holders[index].linkLayer = view.findViewById(R.id.linkLayer);
        holders[index].penContainer = view.findViewById(R.id.penContainer);
        holders[index].penCanvas = new PenCanvasView(container.getContext());

        holders[index].resizeLayers(focusPage.layoutWidth, focusPage.layoutHeight);

        holders[index].imageView.setImageBitmap(renderPage(focusPage));
        holders[index].quizLayer.showPageWithFocus(focusPage.pageNumber + 1, focusPage);
        holders[index].linkLayer.setFocusPage(focusPage.pageNumber + 1, focusPage);

        holders[index].penContainer.addView(holders[index].penCanvas);
        // The page's saved drawing, as the viewer's pages load theirs.
        holders[index].penCanvas.loadDrawing(CachePaths.getPageFilePath(container.getContext(), focusPage.pageNumber));
        container.addView(view);
        EventBus.post(new ViewerState.ZoomLevel(focusPage.pageNumber));
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view.equals(o);
    }

    public void undoLastLine(int position) {
        // Calls checkAllAnswers on the quiz layer of the holder for this position.
        int i = position % WINDOW_SIZE;
        holders[i].quizLayer.checkAllAnswers();
    }

    public void clearPage(int position) {
        // Reloads the answers on the quiz layer of the holder for this position.
        int i = position % WINDOW_SIZE;
        holders[i].quizLayer.reloadAnswers();
    }

    public void trashPens() {
        // Trashes strokes on every holder that has a canvas.
        for (FocusPageHolder holder : holders) {
            if (holder.penCanvas != null) {
                holder.penCanvas.trash();
            }
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager treat every item as changed, so notifyDataSetChanged
        // recreates all pages.
        return POSITION_NONE;
    }
}
