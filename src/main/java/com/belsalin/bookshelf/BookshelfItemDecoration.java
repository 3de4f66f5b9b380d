/*
 * Supplies per-item spacing for the bookshelf RecyclerView. Resource dimensions and the span count
 * are read once in the constructor. getItemOffsets then picks offsets from the current view type:
 * zero for the list, and side and row gaps for the grid with an extra top margin on the first row.
 * setViewType switches the mode without rebuilding the decoration.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;

public class BookshelfItemDecoration extends RecyclerView.ItemDecoration {
    private int gridRowGap;
    private int gridSideGap;
    private int listRowGap;
    private int marginTop;
    private int viewType;
    private Context context;
    /**
     * Computed only in the constructor, so it reflects the orientation at the moment the
     * decoration was built.
     */
    private int spanCount;

    public BookshelfItemDecoration(Context context, int viewType) {
        this.context = context;
        marginTop = (int) context.getResources().getDimension(R.dimen.bookshelf_view_margin_top);
        listRowGap = (int) context.getResources().getDimension(R.dimen.bookshelf_list_row_gap);
        gridRowGap = (int) context.getResources().getDimension(R.dimen.bookshelf_grid_row_gap);
        gridSideGap = (int) context.getResources().getDimension(R.dimen.bookshelf_grid_side_gap);
        spanCount = getSpanCount(context);
        this.viewType = viewType;
    }

    /**
     * Returns the grid column count. Landscape yields 3 or 4 and any other orientation 4 or 5,
     * taking the smaller value when ScreenUtils.isPortrait is true.
     */
    public static int getSpanCount(Context context) {
        int ret;
        switch (ScreenUtils.getOrientation(context)) {
            case Configuration.ORIENTATION_LANDSCAPE:
                ret = ScreenUtils.isPortrait(context) ? 3 : 4;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                ret = ScreenUtils.isPortrait(context) ? 4 : 5;
                break;
            default:
                ret = ScreenUtils.isPortrait(context) ? 4 : 5;
        }
        return ret;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base implementation zeroes outRect, so a view type without a case below, such as
        // VIEW_TYPE_COMPACT, ends up with no offsets.
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);

        switch (viewType) {
            case BookshelfPrefs.VIEW_TYPE_LIST:
                outRect.top = 0;
                outRect.left = 0;
                outRect.right = 0;
                outRect.bottom = 0;
                break;

            case BookshelfPrefs.VIEW_TYPE_GRID:
                // Only the first row gets marginTop. With spanCount 4, positions 0 to 3 receive it
                // and position 4 onward gets 0, which assumes the grid uses the same span count.
                outRect.top = position < spanCount ? marginTop : 0;
                // Each item pads both of its sides, so two neighbouring cells are separated by
                // twice gridSideGap.
                outRect.left = outRect.right = gridSideGap;
                outRect.bottom = gridRowGap;
                break;
        }
    }

    /**
     * The new mode applies only when RecyclerView next asks for item offsets during layout.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
