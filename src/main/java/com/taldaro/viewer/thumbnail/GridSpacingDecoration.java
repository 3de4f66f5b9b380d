/*
 * Sets horizontal gaps for the thumbnail grid, so that page tiles in 3, 4 or 5 columns get edge
 * and inner spacing while the full-width rows at the start and end get none. getItemOffsets picks
 * a column layout from spanCount, then finds the column from the adapter position modulo
 * spanCount. The full-width row at position 0 shifts every page tile by one, so remainder 1 is the
 * leftmost column and remainder 0 the rightmost. setSpanCount must be called whenever the layout
 * manager's span count changes, or offsets are computed for the wrong column count.
 */
package com.taldaro.viewer.thumbnail;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private static final int NO_SPAN = 0;
    private static final int FULL_SPAN = 1;

    private int spanCount;
    /**
     * Pixel sizes read from dimension resources; the int cast drops any fraction.
     */
    private int edgeSpace, itemSpace;

    public GridSpacingDecoration(Context context, int spanCount) {
        this.spanCount = spanCount;
        edgeSpace = (int) context.getResources().getDimension(R.dimen.thumbnail_edge_space);
        itemSpace = (int) context.getResources().getDimension(R.dimen.thumbnail_item_space);
    }

    /**
     * Matches the grid adapter, whose item count is totalPages + 2, with the info row first and
     * the end row last.
     */
    private boolean isFullSpan(int position) {
        // 0: info view type
        // total + 1: end view type
        return (position == 0 || position == BookConfig.totalPages + 1);
    }

    /**
     * Inner gaps here are uneven: with itemSpace 30, the gaps between neighbouring columns come to
     * 70, 65, 65 and 70 pixels, and the two outer sides get edgeSpace.
     */
    private void applySpacingFor5Columns(Rect outRect, int position) {
        switch (position % spanCount) {
            case 0: // first item
                outRect.left = 0;
                outRect.right = edgeSpace;
                break;
            case 1:
                outRect.left = edgeSpace;
                outRect.right = 0;
                break;
            case 2:
                outRect.left = itemSpace * 2 + (itemSpace / 3);
                outRect.right = itemSpace - (itemSpace / 3);
                break;
            case 3:
                outRect.left = itemSpace + itemSpace / 2;
                outRect.right = itemSpace + itemSpace / 2;
                break;
            case 4:
                outRect.left = itemSpace - (itemSpace / 3);
                outRect.right = itemSpace * 2 + (itemSpace / 3);
                break;
        }
    }

    /**
     * Each inner gap is 2 * itemSpace: 0 + 2i, then i + i, then 2i + 0. For example, position 5
     * gives 5 % 4 = 1, so that tile sits in the leftmost column.
     */
    private void applySpacingFor4Columns(Rect outRect, int position) {
        switch (position % spanCount) {
            case 0: // first item
                outRect.left = 0;
                outRect.right = edgeSpace;
                break;
            case 1:
                outRect.left = edgeSpace;
                outRect.right = 0;
                break;
            case 2:
                outRect.left = itemSpace * 2;
                outRect.right = itemSpace;
                break;
            case 3:
                outRect.left = itemSpace;
                outRect.right = itemSpace * 2;
                break;
        }
    }

    /**
     * With itemSpace 30, the middle column gets 45 on both sides, which gives two 45-pixel gaps,
     * because the outer columns add 0 on their inner side.
     */
    private void applySpacingFor3Columns(Rect outRect, int position) {
        switch (position % spanCount) {
            case 0: // first item
                outRect.left = 0;
                outRect.right = edgeSpace;
                break;
            case 1:
                outRect.left = edgeSpace;
                outRect.right = 0;
                break;
            case 2:
                outRect.left = itemSpace + itemSpace / 2;
                outRect.right = itemSpace + itemSpace / 2;
                break;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view with no adapter
        // position; -1 % spanCount is -1, which matches no case, so no offsets are set for it.
        int position = parent.getChildAdapterPosition(view);
        if (isFullSpan(position)) {
            outRect.left = 0;
            outRect.right = 0;
        } else {
            // Only 3, 4 and 5 are handled, the counts that ThumbnailGridAdapter.getColumnCount
            // returns; any other count leaves left and right as they were.
            switch (spanCount) {
                case 3:
                    applySpacingFor3Columns(outRect, position);
                    break;
                case 4:
                    applySpacingFor4Columns(outRect, position);
                    break;
                case 5:
                    applySpacingFor5Columns(outRect, position);
                    break;
            }
        }
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
