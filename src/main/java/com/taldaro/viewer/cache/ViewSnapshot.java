/*
 * Captures a view's drawing cache as a copy and scales it so the longer side becomes MAX_DIMENSION
 * pixels. A null view or a missing cache gives null.
 */
package com.taldaro.viewer.cache;

import android.graphics.Bitmap;
import android.view.View;

public class ViewSnapshot {
	/**
	 * Views smaller than this are scaled up too. Example: 540x960 gives ratio 1024/960, so the
	 * result is 576x1024.
	 */
	private static final int MAX_DIMENSION = 1024;

    public static Bitmap captureView(View targetView) {
        Bitmap result = null;
        Bitmap drawn = null;
        float ratio = 0.0f;
        int width = 0;
        int height = 0;

        if (targetView != null) {
            targetView.setDrawingCacheEnabled(true);
            Bitmap drawingCache = targetView.getDrawingCache();
            // Copied before the drawing cache is switched off again, since turning it off releases
            // the cache bitmap.
            drawn = drawingCache != null ? Bitmap.createBitmap(drawingCache) : null;

            if (drawn != null) {
                height = drawn.getHeight() > drawn.getWidth() ? drawn.getHeight() : drawn.getWidth();
                ratio = ((float) MAX_DIMENSION) / height;
                width = (int) (drawn.getWidth() * ratio);
                height = (int) (drawn.getHeight() * ratio);
                result = Bitmap.createScaledBitmap(drawn, width, height, true);
            }
            
            targetView.setDrawingCacheEnabled(false);
        }
        return result;
    }
}
