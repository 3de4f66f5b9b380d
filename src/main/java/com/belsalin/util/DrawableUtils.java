/*
 * Turns a drawable resource into a Bitmap, either the one a BitmapDrawable already holds or a new
 * ARGB_8888 bitmap that the drawable is drawn into.
 */
package com.belsalin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Drawable resources as bitmaps.
 */
public class DrawableUtils {

    /**
     * The drawable resource drawn into a bitmap of its intrinsic size (1 x 1 at least, for colours and shapes).
     */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // A bitmap resource is returned as the drawable holds it, not drawn into a new bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no natural size report an intrinsic size of -1; ColorDrawable is one.
        // Math.max turns -1 into 1, because createBitmap rejects a width or height of 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only inside its bounds, so without this step it would draw nothing
        // onto the canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
