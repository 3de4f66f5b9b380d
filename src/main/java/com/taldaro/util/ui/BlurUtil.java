/*
 * Blurs a bitmap in software by copying its pixels into an int array and running a one-dimensional
 * box blur twice: along rows into a temporary array, then along columns back into the first array.
 * One boxBlur serves both passes by swapping the length and line counts and the two strides. The
 * source bitmap is only read; the result is a new ARGB_8888 bitmap.
 */
package com.taldaro.util.ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps.
 */
public class BlurUtil {

    /**
     * A blurred copy of the bitmap: a box blur of the given radius in px, run along rows and then
     * along columns. Null (no thumbnail) gives null.
     */
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        // In the row pass the lines are rows of w pixels with stride 1; the column pass swaps to
        // columns of h pixels with stride w.
        boxBlur(pixels, temp, w, h, radius, 1, w);
        boxBlur(temp, pixels, h, w, radius, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each line of len pixels over a window of 2 * radius + 1 pixels; step is the
     * distance between neighbours in a line, lineStep between lines.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends, so edge pixels average fewer samples: with
                // radius 2, pixel 0 averages pixels 0 to 2 and n is 3, never 0.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
