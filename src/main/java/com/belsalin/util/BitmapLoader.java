/*
 * Decodes images from files or URLs into bitmaps. File decoding reads the bounds first and picks a
 * power-of-two sample size so that neither side exceeds the limit, which is 2000 pixels unless a
 * limit is given. It then decodes at that size and can apply the file's EXIF rotation. URL loading
 * decodes the HTTP response body, and falls back to a bitmap of a given drawable when the URL is
 * empty or the download or decode fails.
 */
package com.belsalin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.taldaro.util.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class BitmapLoader {
    private static final int DEFAULT_MAX_SIZE = 2000;

    /**
     * Doubles the factor until both sides, divided by it, fit within reqSize. For example,
     * 5000x3000 with reqSize 2000 goes 1, then 2 (2500 is still too wide), then 4, giving 4 and a
     * 1250x750 decode; an image already within the limit keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqSize || width > reqSize) {
            while ((height / inSampleSize) > reqSize || (width / inSampleSize) > reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeFile(String path, boolean rotate) {
        return decodeFileScaled(path, rotate, DEFAULT_MAX_SIZE);
    }

    public static Bitmap decodeFileScaled(String path, boolean rotate, int maxSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight, without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, maxSize);
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bm = BitmapFactory.decodeFile(path, options);

        if (rotate) {
            bm = MediaUtils.rotateBitmap(bm, MediaUtils.getExifRotation(path));
        }
        return bm;
    }

    public static Bitmap downloadBitmap(Context context, String url, int fallbackDrawableId) {
        Bitmap myBitmap = null;
        // A null or empty URL skips the network and goes straight to the fallback.
        if (!TextUtils.isEmpty(url)) {
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.connect();
                myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.close(connection);
                IOUtils.closeQuietly(input);
            }
        }

        // Covers the empty URL, an IOException, and a response that BitmapFactory cannot decode.
        if (myBitmap == null) {
            myBitmap = DrawableUtils.getBitmap(context, fallbackDrawableId);
        }

        return myBitmap;
    }
}
