/*
 * Base FrameLayout for one page's overlay views, tracking the page number and a ready flag.
 * setPageNumber removes all children and marks the page not ready. clearViews marks it ready
 * again, which tells subclasses they may rebuild even when the number has not changed.
 */
package com.taldaro.viewer.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldaro.viewer.res.R;

import java.util.ArrayList;

public abstract class PageLayer extends FrameLayout {

    public static final int LAYOUT_LIST = 1;

    public static final int LAYOUT_GRID = 2;

    private int pageNumber;
    /**
     * true means nothing is built for the current page number; setPageNumber sets it to false.
     */
    private boolean pageReady = true;

    public PageLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pageNumber = -1;
    }

    public void clearViews() {
        super.removeAllViews();
        pageReady = true;
    }

    /**
     * Clearing first sets pageReady to true, so a subclass setPageNumber override rebuilds the
     * same page number.
     */
    public void reloadPage() {
        clearViews();
        setPageNumber(pageNumber);
    }

    protected boolean isPageReady() {
        return pageReady;
    }

    protected void removeViewsOfClass(Class viewClass) {
        if (viewClass == null) {
            return;
        }
        // Matching children are collected first and removed afterwards, because removing during
        // the index loop would shift the remaining children and skip some.
        ArrayList<View> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null && viewClass.isInstance(view)) {
                list.add(view);
            }
        }
        for (View view : list) {
            removeView(view);
        }
    }

    public void setPageNumber(int pageNumber) {
        clearViews();
        this.pageNumber = pageNumber;
        pageReady = false;
    }

    protected ViewGroup getHoverLayer() {
        // Expects the parent to be a ViewGroup that contains a view with id hoverLayer.
        ViewGroup pageView = (ViewGroup) getParent();
        return pageView.findViewById(R.id.hoverLayer);
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
