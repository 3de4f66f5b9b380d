/*
 * Places blur overlay views over regions of a page, taking each region's "Rect" attribute from the
 * page index and dividing its four comma-separated numbers by the shared page scale. setPageNumber
 * loads the overlays with the stored blur preference and leaves existing children in place, while
 * reloadBlurs clears the children first and rebuilds them with a given blur state. When the
 * clickable resource flag is set, tapping an overlay writes the opposite of its captured state to
 * the preferences and posts that state on the event bus.
 */
package com.taldaro.viewer.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.blur.BlurMascotView;
import com.taldaro.viewer.blur.BlurPrefs;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class BlurLayer extends PageLayer {

    private static final int MODE_NONE = 0;

    private static final int MODE_FIRST = 1;

    private static final int MODE_SECOND = 2;

    private static final int MODE_THIRD = 3;

    private Context context;

    private boolean clickEnabled;

    public BlurLayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Read once at construction, so a change to the resource value only affects layers created
        // afterwards.
        clickEnabled = context.getResources().getBoolean(R.bool.blur_clickable);
    }

    private void loadBlurs(int page, boolean blur) {
        ArrayList<LObject> blurs = BookPageIndex.getBlurs(page);
        if (blurs != null) {
            Context context = getContext();
            for (int i = 0, size = blurs.size(); i < size; ++i) {
                LObject blurq = blurs.get(i);
                try {
                    String rect = blurq.getValue("Rect");
                    // Rect holds x,y,width,height in unscaled page units; with "200,100,60,40" and
                    // scale 2 the view goes to (100, 50) with size 30×20, and width and height are
                    // truncated to int while x and y stay float.
                    String[] v = rect.split(",");
                    float x = Float.parseFloat(v[0]) / PageLayout.scale;
                    float y = Float.parseFloat(v[1]) / PageLayout.scale;
                    int width = (int) (Float.parseFloat(v[2]) / PageLayout.scale);
                    int height = (int) (Float.parseFloat(v[3]) / PageLayout.scale);
                    BlurMascotView blurView = new BlurMascotView(context, blur);
                    blurView.setX(x);
                    blurView.setY(y);
                    blurView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                    if (clickEnabled) {
                        blurView.setOnClickListener(v1 -> {
                            // The lambda captures the blur value used when the views were built,
                            // so repeated taps before the views are rebuilt write the same value
                            // each time.
                            BlurPrefs.setBlurring(context, !blur);
                            EventBus.post(new BlurPrefs.BlurState(!blur));
                        });
                    }
                    addView(blurView);
                } catch (NumberFormatException ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setPageNumber(int page) {
        // Runs when the page differs from the current one or when isPageReady() reports true;
        // unlike reloadBlurs, children already present are not removed here.
        if (getPageNumber() != page || isPageReady()) {
            super.setPageNumber(page);
            loadBlurs(page, BlurPrefs.isBlurring(context));
        }
    }

    public void reloadBlurs(int page, boolean blur) {
        // Clearing first keeps a second set of overlays from stacking on the old ones.
        removeAllViews();
        loadBlurs(page, blur);
    }
}
