/*
 * Edits a view's existing layout params in place and hands them back through setLayoutParams,
 * which requests a new layout. Every method expects the view to already have layout params, for
 * example from being added to a parent.
 */
package com.taldaro.util.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets layout sizes and margins of views and lays them out again.
 */
public class ViewUtils {

    /**
     * Height in px, or a ViewGroup.LayoutParams constant.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Width in px, or a ViewGroup.LayoutParams constant.
     */
    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Both sizes change before a single setLayoutParams call, so only one layout pass is
     * requested.
     */
    public static void resize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Sets the height (the panel's size along the page).
     */
    public static void resize(View view, int size) {
        setHeight(view, size);
    }

    public static void setTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Without margin params the call does nothing.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            view.setLayoutParams(params);
        }
    }
}
