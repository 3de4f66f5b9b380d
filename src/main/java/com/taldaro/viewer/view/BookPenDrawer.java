/*
 * PenDrawerView that only installs itself as the pen layer of the given canvas group; page
 * binding, content reset and undo/redo state changes are ignored.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pen of the focus and exercise screens' Draw button: draws on the canvas of the page it is
 * attached to, which is saved as that page's drawing when it is detached.
 */
public class BookPenDrawer extends PenDrawerView {

    public BookPenDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addCanvas(ViewGroup layer) {
        // This view itself is passed as the pen, so drawing on that layer goes through this
        // instance.
        addPenLayer(layer, this);
    }

    @Override
    public void bindPage(View layer, int pageIndex) {
        // non-op: the screens' Draw button attaches it
    }

    @Override
    public void resetContent() {
        // non-op
    }

    @Override
    public void onStateChanged(boolean canUndo, boolean canRedo) {
        // non-op
    }
}
