/*
 * Changes chosen margins of a view in place, keeping the other sides, and applies them through
 * setLayoutParams so the view is laid out again.
 */
package com.taldaro.util.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets margins of views.
 */
public class LayoutUtil {

    /**
     * Margins in px; -1 keeps that side as it is. A null view is left alone.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // A view whose parent gives plain LayoutParams has no margins, so it is skipped.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left == -1 ? params.leftMargin : left, top == -1 ? params.topMargin : top,
                right == -1 ? params.rightMargin : right, bottom == -1 ? params.bottomMargin : bottom);
        view.setLayoutParams(params);
    }
}
