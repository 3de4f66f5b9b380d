/*
 * Static painters that draw onto a caller's canvas: a per-page preview read from a cache file,
 * icons for a page's media items, question frames, and a centred badge. Preview bitmaps pass
 * through one shared slot holding a single page's decoded file. Asking for another page decodes
 * again and replaces the slot's reference, and recycleCurrent empties it. Overlay positions come
 * from BookPageIndex as comma-separated x, y, width and height, divided by a scale factor and
 * shifted by offsets. Page numbers are zero-based here and passed to BookPageIndex plus one.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.res.R;

import java.io.File;
import java.util.ArrayList;

import lib.xmlparser.LObject;

public class PageRenderer {
	private static final int STATE_EMPTY = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_ERROR = 3;

    /**
     * pageNumber -1 marks the slot empty, and it holds at most one page at a time.
     */
    private static PageBitmap currentSlot = new PageBitmap();

    /**
     * Draws only when a preview file exists. A preview of a different size is scaled to the canvas
     * size without filtering, then drawn at the offsets stored in PageLayout.
     */
    public static void drawPageImage(Context context, Canvas canvas, int pageIndex, int canvasWidth, int canvasHeight) {
        Bitmap pageBitmap = loadCurrentBitmap(context, pageIndex);

        if (pageBitmap != null) {
            if (pageBitmap.getWidth() != canvasWidth || pageBitmap.getHeight() != canvasHeight) {
                pageBitmap = Bitmap.createScaledBitmap(pageBitmap, canvasWidth, canvasHeight, false);
            }
            canvas.drawBitmap(pageBitmap, PageLayout.offsetY, PageLayout.offsetX, null);
        }
    }

    /**
     * Same as drawPageImage but drawn at the origin, so the preview covers the whole target area,
     * as createThumbnail needs.
     */
    public static void drawPageBitmap(Context context, Canvas canvas, int pageIndex, int targetWidth, int targetHeight) {
        Bitmap pageBitmap = loadCurrentBitmap(context, pageIndex);

        if (pageBitmap != null) {
            if (pageBitmap.getWidth() != targetWidth || pageBitmap.getHeight() != targetHeight) {
                pageBitmap = Bitmap.createScaledBitmap(pageBitmap, targetWidth, targetHeight, false);
            }
            canvas.drawBitmap(pageBitmap, 0.0f, 0.0f, null);
        }
    }

    /**
     * "Icon" holds type and name. Type 1 loads the asset "off_<name>.png" under the item's page
     * directory prefix, type 3 loads the button "<name>_off", and other types draw nothing.
     * Example: Rect "200,100,64,32" with scaleFactor 2, top 10 and left 20 places a 32x16 icon at
     * x 120, y 60.
     */
    public static void drawOverlayIcons(Context context, Canvas canvas, int pageNumber,
                                int topOffset, int leftOffset, float scaleFactor) {
        ArrayList<LObject> mediaItems = BookPageIndex.getMediaItems(pageNumber + 1);

        if (mediaItems != null) {
            for (final LObject item : mediaItems) {
                if (item == null) {
                    continue;
                }

                String iconInfo = item.getValue("Icon");
                String[] iconParts = iconInfo.split(",");
                String rectInfo = item.getValue("Rect");
                String[] rectParts = rectInfo.split(",");

                // An Icon value without both a type and a name is skipped.
                if (iconParts == null || iconParts.length < 2) {
                    continue;
                }

                try {
                    float posX = Float.parseFloat(rectParts[0]) / scaleFactor + leftOffset;
                    float posY = Float.parseFloat(rectParts[1]) / scaleFactor + topOffset;
                    int iconWidth = (int) (Float.parseFloat(rectParts[2]) / scaleFactor);
                    int iconHeight = (int) (Float.parseFloat(rectParts[3]) / scaleFactor);
                    int iconType = Integer.parseInt(iconParts[0]);

                    Bitmap iconBitmap;
                    switch (iconType) {
                        case 1:
                            String dirPrefix = PageImages.getPageDirPrefix(item.name);
                            String assetName = dirPrefix + "off_" + iconParts[1] + ".png";
                            iconBitmap = PageImages.loadAssetBitmap(context, assetName, iconWidth, iconHeight);
                            break;
                        case 3:
                            String resName = iconParts[1] + "_off";
                            iconBitmap = PageImages.loadButtonBitmap(resName, iconWidth, iconHeight);
                            break;
                        default:
                            iconBitmap = null;
                            break;
                    }

                    if (iconBitmap != null && !iconBitmap.isRecycled()) {
                        canvas.drawBitmap(iconBitmap, posX, posY, null);
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    /**
     * One frame drawable is shared and its bounds are reset for each question. Each frame is
     * rendered into its own ARGB_4444 bitmap the size of the scaled rectangle and then drawn at
     * the scaled position.
     */
    public static void drawFrameOverlays(Context context, Canvas canvas, int pageNumber,
                                         int topOffset, int leftOffset, float scaleFactor) {
        Drawable frameDrawable = context.getResources().getDrawable(R.drawable.question_frame);
        ArrayList<LObject> questionItems = BookPageIndex.getQuestions(pageNumber + 1);

        if (questionItems != null) {
            for (final LObject question : questionItems) {
                if (question == null) {
                    continue;
                }

                String rectInfo = question.getValue("Rect");
                String[] rectParts = rectInfo.split(",");

                try {
                    float posX = Float.parseFloat(rectParts[0]) / scaleFactor + leftOffset;
                    float posY = Float.parseFloat(rectParts[1]) / scaleFactor + topOffset;
                    int frameWidth = (int) (Float.parseFloat(rectParts[2]) / scaleFactor);
                    int frameHeight = (int) (Float.parseFloat(rectParts[3]) / scaleFactor);

                    // Truncation can make a size zero, for example width 1 at scale 2, and such
                    // frames are skipped because a zero-sized bitmap cannot be created.
                    if (frameWidth > 0 && frameHeight > 0) {
                        Bitmap frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_4444);
                        Canvas frameCanvas = new Canvas(frameBitmap);
                        frameDrawable.setBounds(0, 0, frameWidth, frameHeight);
                        frameDrawable.draw(frameCanvas);
                        canvas.drawBitmap(frameBitmap, posX, posY, null);
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    /**
     * The badge must be a BitmapDrawable because of the cast. Example: a 600x800 canvas and a
     * 100x50 badge put it at 250, 375.
     */
    public static void drawWatermark(Context context, Canvas canvas) {
        Drawable watermarkDrawable = context.getResources().getDrawable(R.drawable.thumbnail_badge);
        Bitmap watermarkBitmap = ((BitmapDrawable) watermarkDrawable).getBitmap();
        int drawX = canvas.getWidth() / 2 - watermarkBitmap.getWidth() / 2;
        int drawY = canvas.getHeight() / 2 - watermarkBitmap.getHeight() / 2;
        canvas.drawBitmap(watermarkBitmap, drawX, drawY, null);
    }

    /**
     * The reference stays in the slot after recycling, but the -1 page number forces the next load
     * to decode again.
     */
    public static void recycleCurrent() {
        Bitmap cached = currentSlot.bitmap;

        if (cached != null && !cached.isRecycled()) {
            currentSlot.bitmap.recycle();
        }
        currentSlot.pageNumber = -1;
    }

    /**
     * With no preview file the slot is cleared and null is returned. If the slot already holds
     * this page with a live bitmap, that bitmap is returned without decoding. Callers get the
     * shared slot bitmap itself, so recycling it affects later calls.
     */
    private static Bitmap loadCurrentBitmap(Context context, int pageIndex) {
        String previewPath;

        if (hasPageFile(context, pageIndex)) {
            boolean isReady = isCurrentLoaded(pageIndex);

            if (!isReady) {
                previewPath = CachePaths.getPreviewPath(context, pageIndex);
                File previewFile = new File(previewPath);

                if (previewFile.exists()) {
                    currentSlot.bitmap = BitmapFactory.decodeFile(previewPath);
                }
                currentSlot.pageNumber = pageIndex;
            }
        } else {
            currentSlot.pageNumber = -1;
            currentSlot.bitmap = null;
        }
        return currentSlot.bitmap;
    }

    /**
     * Checks the same preview path that loadCurrentBitmap decodes.
     */
    private static boolean hasPageFile(Context context, int pageIndex) {
        String filePath = CachePaths.getPreviewPath(context, pageIndex);
        File pageFile = new File(filePath);
        return pageFile.exists();
    }

    /**
     * True only for the slot's own page with a bitmap that is present and not recycled.
     */
    private static boolean isCurrentLoaded(int pageIndex) {
        boolean isReady = false;

        if (currentSlot.pageNumber == pageIndex) {
            Bitmap cached = currentSlot.bitmap;
            isReady = cached != null && !cached.isRecycled();
        }
        return isReady;
    }

    /**
     * Shows the shared slot bitmap, which is null when the page has no preview file.
     */
    public static void showPage(Context context, ImageView targetView, int pageIndex) {
        Bitmap pageBitmap = loadCurrentBitmap(context, pageIndex);
        targetView.setImageBitmap(pageBitmap);
    }
}
