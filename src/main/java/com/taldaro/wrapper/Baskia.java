/*
 * Sets images on image views from a URL or from a file, with an optional placeholder set first.
 * URL loads go through the shared Volley queue. The view's tag records the URL it last asked for,
 * and the response callback checks it, so a late answer never overwrites a newer request. File
 * loads decode at once on the calling thread. A failed load of either kind leaves whatever the
 * view already showed.
 */
package com.taldaro.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;

import java.io.File;

/**
 * Loads images from URLs (through the Volley queue) and from files into image views. Files are
 * decoded by content, whatever their extension (thumbnails are saved as .ipf). The placeholder
 * shows until the image arrives and stays when it cannot be had.
 */
public class Baskia {

    public static void loadImage(Context context, ImageView view, String url, int placeholderRes) {
        view.setImageResource(placeholderRes);
        loadImage(context, view, url);
    }

    public static void loadImage(Context context, ImageView view, String url) {
        // A null or empty URL starts no request, and the tag is left as it was.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        view.setTag(url);
        // Zero maximum width and height make Volley decode at full size. The error listener is
        // empty, so a failed download changes nothing on the view.
        ImageRequest request = new ImageRequest(url, bitmap -> {
            // The view may have been given another URL meanwhile (recycled list rows)
            if (url.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, error -> { });
        // The queue is fetched with the application context, not the view's own context.
        VolleySingleton.getRequestQueue(context.getApplicationContext()).add(request);
    }

    public static void loadImage(Context context, ImageView view, File file, int placeholderRes) {
        view.setImageResource(placeholderRes);
        loadImage(context, view, file);
    }

    public static void loadImage(Context context, ImageView view, File file) {
        // Clearing the tag makes any URL request still in flight for this view fail its tag check,
        // so it cannot replace the file's image.
        view.setTag(null);
        // BitmapFactory returns null for a missing file or undecodable bytes. A null file is
        // treated the same way, and in both cases the view keeps its current image.
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
