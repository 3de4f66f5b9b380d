/*
 * Draws a divider drawable under each visible child of a RecyclerView, stretched across the list's
 * width inside its left and right padding. The drawable is loaded once in the constructor and
 * reused for every child by resetting its bounds before each draw.
 */
package com.belsalin.auth.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.brc.R;

public class SchoolListDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public SchoolListDividerDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.school_list_divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int paddingLeft = parent.getPaddingLeft();
        final int paddingRight = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            // The cast requires every child to carry RecyclerView.LayoutParams, which RecyclerView
            // gives its children.
            final ViewGroup.MarginLayoutParams params
                    = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height; for example, a bottom of 120 with a margin of 8 and a height of 2
            // gives bounds from 128 to 130.
            final int paddingTop = child.getBottom() + params.bottomMargin;
            final int paddingBottom = paddingTop + divider.getIntrinsicHeight();

            divider.setBounds(paddingLeft, paddingTop, paddingRight, paddingBottom);
            divider.draw(c);
        }
    }
}
