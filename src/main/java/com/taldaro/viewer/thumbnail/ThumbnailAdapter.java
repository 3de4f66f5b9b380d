/*
 * Supplies page numbers and lazily loaded thumbnail bitmaps to a list-style view in one of four
 * modes: every page, or a sorted list of pages taken from bookmarks, from photos, or from notes
 * and drawings. setMode stores the mode and rebuilds pageIndices, and getCount and getPageNumber
 * read both, so setMode must run before a list mode is displayed. loadBitmap serves a bitmap from
 * PageBitmapCache or starts a ThumbnailLoadTask. In the second case it marks the ImageView with an
 * AsyncDrawable that points back to its task, so a later bind of that view can cancel the task or
 * reuse it.
 */
package com.taldaro.viewer.thumbnail;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.taldaro.database.BookmarkStore;
import com.taldaro.database.DrawingDao;
import com.taldaro.database.NoteDao;
import com.taldaro.database.PhotoDao;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageBitmapCache;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.res.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public abstract class ThumbnailAdapter extends BaseAdapter {

    public static final int MODE_NONE = 0;
    public static final int MODE_DEFAULT = 1;
    public static final int MODE_FILTERED = 2;
    public static final int MODE_NOTES = 3;

    /**
     * Starts at MODE_NONE, where pageIndices is not read.
     */
    private int mode = MODE_NONE;

    private PageBitmapCache bitmapCache;
    private Resources resources;
    private AssetManager assets;
    /**
     * Null until setMode is called with one of the list modes.
     */
    private ArrayList<Integer> pageIndices;
    private Context context;
    private boolean includeExtra;

    public ThumbnailAdapter(Context context) {
        bitmapCache = PageBitmapCache.getInstance(context);
        assets = context.getAssets();
        resources = context.getResources();
        this.context = context;
        includeExtra = context.getResources().getBoolean(R.bool.thumbnail_include_extra);
    }

    /**
     * Returns false only when the view already has a task for the same page and that page is not
     * 0, so no second task starts. Otherwise it cancels any task on the view and returns true;
     * with no task on the view it also returns true.
     */
    protected static boolean cancelPendingLoad(int page, ImageView imageView) {
        final ThumbnailLoadTask loadTask = getLoadTask(imageView);

        if (loadTask != null) {
            final int taskPage = loadTask.getPage();
            if ((taskPage == 0) || (taskPage != page)) {
                loadTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps, in input order, each page for which PhotoDao.removeInvalidPhotos returns true; a null
     * or empty list yields an empty list.
     */
    private static ArrayList<Integer> filterPages(Context context, String bookId, ArrayList<Integer> pages) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (pages != null && pages.size() > 0) {
            for (Integer page : pages) {
                if (PhotoDao.removeInvalidPhotos(context, bookId, page))
                    result.add(page);
            }
        }
        return result;
    }

    /**
     * Null when the view is null or its drawable is not an AsyncDrawable, as after setImageBitmap.
     */
    protected static ThumbnailLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getLoadTask();
            }
        }
        return null;
    }

    /**
     * In the list modes, index is a position in the sorted pageIndices; for example, with [3, 5,
     * 8], index 1 gives page 5. In MODE_NONE the index is the page itself.
     */
    public int getPageNumber(int index) {
        return (mode == MODE_DEFAULT || mode == MODE_FILTERED || mode == MODE_NOTES) ?
                pageIndices.get(index) : index;
    }

    @Override
    public int getCount() {
        int maxPages = BookConfig.totalPages;
        return (mode == MODE_DEFAULT || mode == MODE_FILTERED || mode == MODE_NOTES) ?
                pageIndices.size() : maxPages;
    }

    @Override
    public Object getItem(int position) {
        return getPageNumber(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected Bitmap getCachedBitmap(int page) {
        return bitmapCache != null ? (Bitmap) bitmapCache.get(page) : null;
    }

    /**
     * The loading bitmap shows until the task finishes; the AsyncDrawable wrapping it is what
     * getLoadTask finds on the next call for the same view.
     */
    protected void loadBitmap(int page, ImageView imageView, Bitmap loading) {
        Bitmap bitmap = getCachedBitmap(page);
        if (bitmap == null) {
            if (cancelPendingLoad(page, imageView)) {
                ThumbnailLoadTask task = new ThumbnailLoadTask(imageView, page);
                AsyncDrawable drawable = new AsyncDrawable(resources, loading, task);
                imageView.setImageDrawable(drawable);
                task.execute();
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Any other mode value is stored but leaves pageIndices untouched, and getCount then falls
     * back to BookConfig.totalPages.
     */
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case MODE_NONE:
                break;
            case MODE_DEFAULT:
                pageIndices = BookmarkStore.getInstance(context).getPages(BookConfig.bookId);
                break;
            case MODE_FILTERED:
                PhotoDao photoDao = PhotoDao.getInstance(context);
                pageIndices = filterPages(context, BookConfig.bookId, photoDao.getPages(BookConfig.bookId));
                break;
            case MODE_NOTES:
                int[] pageStates = {1, 2};
                pageIndices = NoteDao.getInstance(context).getNotePages(BookConfig.bookId, pageStates);
                if (includeExtra) {
                    DrawingDao drawingDao = DrawingDao.getInstance(context);
                    pageIndices.addAll(drawingDao.getPages(BookConfig.bookId));
                }
                // A page with both a note and a drawing would appear twice; the set removes
                // duplicates but loses order, which the sort below restores. For example, notes
                // [3, 5] plus drawings [5, 8] become [3, 5, 8].
                HashSet<Integer> hashSet = new HashSet<Integer>(pageIndices);
                pageIndices = new ArrayList<Integer>(hashSet);
                break;
        }
        if (pageIndices != null && pageIndices.size() > 0)
            Collections.sort(pageIndices);
    }

    protected class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak, so a pending load does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewRef;
        private int page;

        public ThumbnailLoadTask(ImageView imageView, int page) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.page = page;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The cache is checked again because another task may have filled it since loadBitmap
            // looked.
            Bitmap bitmap = (Bitmap) bitmapCache.get(page);
            if (bitmap == null) {
                bitmap = PageImages.getBitmap2(page);
                if (bitmap != null) {
                    bitmapCache.put(page, bitmap);
                }
            }
            return bitmap;
        }

        protected int getPage() {
            return page;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped even if loading finished.
            if (isCancelled())
                bitmap = null;

            if (imageViewRef == null || bitmap == null) {
                return;
            }

            ImageView imageView = imageViewRef.get();
            // The bitmap is applied only when the view's tag is an Integer equal to this task's
            // page, so a view rebound to another page in the meantime keeps its own image.
            if (imageView != null && imageView.getTag() != null &&
                    (imageView.getTag() instanceof Integer) &&
                    ((Integer) imageView.getTag() == page)) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    protected static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable left on a view does not keep a task alive; getLoadTask returns
         * null once the task is collected.
         */
        private final WeakReference<ThumbnailLoadTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ThumbnailLoadTask bitmapLoadTask) {
            super(res, bitmap);
            taskReference =
                    new WeakReference<ThumbnailLoadTask>(bitmapLoadTask);
        }

        public ThumbnailLoadTask getLoadTask() {
            return taskReference.get();
        }
    }
}
