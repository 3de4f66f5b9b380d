/*
 * Frees an image view's bitmap memory by first detaching its drawable and then recycling the
 * bitmap, unless it is already recycled.
 */
package com.taldaro.util.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Frees the bitmaps of image views.
 */
public class ImageUtils {

    /**
     * Detaches the view's drawable and recycles its bitmap.
     */
    public static void recycleImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // The drawable is cleared first, so the view stops drawing the bitmap before it is
        // recycled.
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
