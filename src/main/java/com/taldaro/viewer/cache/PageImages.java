package com.taldaro.viewer.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.taldaro.device.MemoryUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.util.crypto.FileExtensions;
import com.taldaro.viewer.BookConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Static path and bitmap helpers for the open book's directory. setRootPath must run before any
 * loader, because every directory field is derived there.
 */
public class PageImages {
    private static final String THUMBNAIL_NAME = "thumbnail";
    private static final String IMG_NAME = "img";
    private static final String RESOURCE_NAME = "resource";
    private static final String SUBTITLE_NAME = "subtitle";
    private static final String WIDGET_NAME = "widget";
    private static final String ANSWER_NAME = "answer";
    private static final String BUTTONS_NAME = "buttons";
    private static String thumbnailDir;
    private static String imgDir;
    public static String resourceDir;
    public static String subtitleDir;
    public static String widgetDir;
    private static String answerDir;
    private static String buttonsDir;
    private static String[] thumbnailNames;
    private static String[] imageNames;
    private static BitmapFactory.Options decodeOptions;
    public static String rootPath;
    public static final int SCALE_NONE = 0;
    public static final int SCALE_FIT = 1;
    public static final int SCALE_FILL = 3;
    public static final String buttonsPath = BUTTONS_NAME + File.separator;
    public static final String quizButtonsPath = buttonsPath + "quiz" + File.separator;

    public static Bitmap decodeAnswerImage(String path) {
        InputStream is = openStream(answerDir + FileExtensions.resolveExtension(path));
        Bitmap bm = BitmapFactory.decodeStream(is);
        IOUtils.closeQuietly(is);
        return bm;
    }

    /**
     * Reads from the app's bundled assets under buttons/, not from the book directory.
     */
    public static Bitmap loadAssetBitmap(Context ctx, String asset, int tgtWidth, int tgtHeight) {
        if (asset == null || tgtWidth <= 0 || tgtHeight <= 0) {
            return null;
        }

        try {
            InputStream is = ctx.getAssets().open(buttonsPath + asset);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            return Bitmap.createScaledBitmap(bmp, tgtWidth, tgtHeight, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Button files carry the .ipf extension. Returns null when the file is missing or the
     * arguments are invalid.
     */
    public static Bitmap loadButtonBitmap(String button, int tgtWidth, int tgtHeight) {
        Bitmap result = null;
        if (button == null || tgtWidth <= 0 || tgtHeight <= 0) {
            return result;
        }

        InputStream is = openStream(buttonsDir + button + ".ipf");
        if (is != null) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            result = Bitmap.createScaledBitmap(bmp, tgtWidth, tgtHeight, true);
        }

        return result;
    }

    /**
     * Returns null when the file does not exist. closeQuietly, used by callers, ignores null.
     */
    private static InputStream openStream(String path) {
        FileInputStream is = null;

        try {
            File imageFile = new File(path);

            if (imageFile.exists()) {
                is = new FileInputStream(imageFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    public static Bitmap loadResourceBitmap(String path) {
        InputStream is = openStream(resourceDir + FileExtensions.resolveExtension(path));
        Bitmap bm = BitmapFactory.decodeStream(is);
        IOUtils.closeQuietly(is);
        return bm;
    }

    public static Bitmap loadImageByIndex(int index) {
        Bitmap bitmap = null;

        try {
            FileInputStream stream = new FileInputStream(imageNames[index]);
            // Skips as many leading bytes as the count set in setRootPath (10) before decoding.
            // initDecodeOptions must have set decodeOptions beforehand.
            stream.skip(FileExtensions.getHeaderLength());
            bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static String[] getImageNames() {
        if (imageNames == null) {
            imageNames = DirectoryUtils.listFiles(imgDir);
        }

        return imageNames;
    }

    /**
     * @param category media type such as audio or video; any other value selects the page directory
     * @return directory and file name prefix for the given category
     */
    public static String getPageDirPrefix(String category) {
        // Default for any other category. For example, "audio" gives "sound/sound_".
        String path = "page" + File.separator + "page_";

        if (BookPageIndex.AUDIO.equals(category)) {
            path = "sound" + File.separator + "sound_";
        } else if (BookPageIndex.VIDEO.equals(category)) {
            path = "video" + File.separator + "video_";
        } else if (BookPageIndex.IMAGE.equals(category)) {
            path = "image" + File.separator + "image_";
        } else if (BookPageIndex.MAP.equals(category)) {
            path = "map" + File.separator + "map_";
        } else if (BookPageIndex.WEB.equals(category)) {
            path = "link" + File.separator + "link_";
        } else if (BookPageIndex.PEN.equals(category)) {
            path = "pen" + File.separator + "pen_";
        }

        return path;
    }

    public static String getThumbnailName(int index) {
        if (thumbnailNames != null && thumbnailNames.length > index) {
            return thumbnailNames[index];
        }

        return null;
    }

    /**
     * Returns null for a negative index or when the drawable is not bitmap-backed.
     */
    public static Bitmap getBitmap2(int pageIndex) {
        if (pageIndex < 0) {
            return null;
        }

        Bitmap bmp = null;
        Drawable drawable = getDrawable(pageIndex);

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable s = (BitmapDrawable) drawable;
            bmp = s.getBitmap();
        }

        return bmp;
    }

    /**
     * thumbnailNames must already be loaded through getThumbnailNames. An index outside the list
     * returns null.
     */
    public static Drawable getDrawable(int pageIndex) {
        Drawable drawable = null;

        if (pageIndex >= 0 && pageIndex < thumbnailNames.length) {
            InputStream is = openStream(thumbnailNames[pageIndex]);
            drawable = Drawable.createFromStream(is, null);
            IOUtils.closeQuietly(is);
        }

        return drawable;
    }

    /**
     * The listing is cached after the first call. If the directory cannot be listed, the calling
     * Activity is finished and null is still returned.
     */
    public static String[] getThumbnailNames(Context context) {
        if (thumbnailNames == null) {
            thumbnailNames = DirectoryUtils.listFiles(thumbnailDir);

            if (thumbnailNames == null && context instanceof Activity) {
                ((Activity) context).finish();
            }
        }

        return thumbnailNames;
    }

    /**
     * Above 256, pages decode as ARGB_8888 at 4 bytes per pixel; otherwise they decode as RGB_565
     * at 2, halving memory. A 1000 x 1000 page takes 4,000,000 bytes versus 2,000,000.
     */
    public static void initDecodeOptions(Context c) {
        decodeOptions = new BitmapFactory.Options();

        if (MemoryUtils.getLargeMemoryClass2(c) > 256) {
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
    }

    /**
     * Clears the cache and lists again. BookConfig.totalPages keeps its old value if the listing
     * fails.
     */
    public static void resetImageNames() {
        imageNames = null;
        String[] names = getImageNames();
        if (names != null) {
            BookConfig.totalPages = names.length;
        }
    }

    public static void resetThumbnailNames(Context context) {
        thumbnailNames = null;
        String[] names = getThumbnailNames(context);
        if (names != null) {
            BookConfig.totalPages = names.length;
        }
    }

    public static void resetRootPath() {
        setRootPath(BookConfig.bookDir);
    }

    /**
     * Example: "X" gives rootPath "X/", thumbnailDir "X/thumbnail" and resourceDir "X/resource/".
     * The thumbnail and img paths have no trailing separator because they are listed as
     * directories; the others are prefixed to file names. The count of 10 is the byte skip used by
     * loadImageByIndex.
     */
    public static void setRootPath(String rootPath) {
        PageImages.rootPath = rootPath + File.separator;
        FileExtensions.setHeaderLength(10);
        thumbnailDir = PageImages.rootPath + THUMBNAIL_NAME;
        imgDir = PageImages.rootPath + IMG_NAME;
        resourceDir = PageImages.rootPath + RESOURCE_NAME + File.separator;
        subtitleDir = PageImages.rootPath + SUBTITLE_NAME + File.separator;
        widgetDir = PageImages.rootPath + WIDGET_NAME + File.separator;
        answerDir = PageImages.rootPath + ANSWER_NAME + File.separator;
        buttonsDir = PageImages.rootPath + BUTTONS_NAME + File.separator;
    }

    /**
     * True only when both paths report a non-zero length. A missing path reports 0.
     */
    public static boolean hasThumbnailAndImage(String bookDir) {
        File thumbDir = new File(bookDir + File.separator + THUMBNAIL_NAME);
        File img = new File(bookDir + File.separator + IMG_NAME);
        return thumbDir.length() > 0 && img.length() > 0;
    }
}
