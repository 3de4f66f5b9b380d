/*
 * Keeps page photos for books in the photograph table and reads image data from the device media
 * store. The static loaders query the media store through CursorLoader on the calling thread and
 * turn each row into a thumbnail path or a MediaImage. The instance methods save and look up photo
 * rows for a book page, limited to the logged-in user when there is one. removeInvalidPhotos joins
 * the two sides by dropping rows whose file no longer exists.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import com.taldaro.session.UserSession;
import com.taldaro.util.file.DirectoryUtils;

import java.util.ArrayList;

public class PhotoDao extends BaseDbHelper {
    private static volatile PhotoDao instance;

    /**
     * Sets the context used to read the user id and gives the inherited helpers the photograph
     * table name.
     */
    private PhotoDao(Context context) {
        super(context);

        this.context = context;
        this.table = "photograph";
    }

    /**
     * Double-checked singleton; the context from the first call is kept.
     */
    public static PhotoDao getInstance(Context context) {
        if (instance == null) {
            synchronized (PhotoDao.class) {
                if (instance == null) {
                    instance = new PhotoDao(context);
                }
            }
        }

        return instance;
    }

    private static String[] makeImagesColumns() {
        return new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
    }

    private static String[] makeThumbnailsColumns() {
        return new String[] {
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA
        };
    }

    /**
     * loadInBackground runs the query right here, so this blocks the caller. Rows with an empty
     * path are skipped, and when one image has several thumbnails the last one read wins.
     */
    public static SparseArray<String> loadThumbnailPaths(Context context) {
        CursorLoader loader = new CursorLoader(context,
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, makeThumbnailsColumns(),
                null, null, null);

        Cursor c = loader.loadInBackground();

        SparseArray<String> thumbs = new SparseArray<String>();

        if (c != null && c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); ++i) {
                int id = c.getInt(c.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));

                if (! TextUtils.isEmpty(path)) {
                    thumbs.put(id, path);
                }

                c.moveToNext();
            }
        }

        if (c != null) {
            c.close();
        }

        return thumbs;
    }

    private static String getSortImages() {
        return MediaStore.Images.Media.DATE_MODIFIED + " DESC";
    }

    /**
     * Keeps only images larger than zero bytes, most recently modified first. Gives an empty list
     * when there is no cursor or no rows.
     */
    public static ArrayList<MediaImage> loadDeviceImages(Context context) {
        CursorLoader loader = new CursorLoader(context,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, makeImagesColumns(),
                MediaStore.Images.Media.SIZE + " > 0", null, getSortImages());

        Cursor c = loader.loadInBackground();

        ArrayList<MediaImage> list = new ArrayList<MediaImage>();

        if (c != null && c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); ++i) {
                list.add(new MediaImage(c));
                c.moveToNext();
            }
        }

        if (c != null) {
            c.close();
        }

        return list;
    }

    // Deletes records whose photo file is gone; returns true if any photo was kept.
    public static boolean removeInvalidPhotos(Context context, String bid, int page) {
        // getPhotos already picks the user or logged-out filter, so the same scope applies to the
        // deletions.
        ArrayList<Photograph> pp = getInstance(context).getPhotos(bid, page);

        boolean valid = false;

        if (pp != null && pp.size() > 0) {

            for (Photograph p : pp) {
                if (DirectoryUtils.exists(p.photoUri)) {
                    if (!valid) {
                        valid = true;
                    }
                } else {
                    // Deletes by the page stored on the row and the photo's uri.
                    getInstance(context).deleteByKey(bid, p.page, p.photoUri);
                }
            }
        }

        return valid;
    }

    /**
     * The uid is written only for a logged-in user. Returns whatever insertValues reports.
     */
    public boolean savePhoto(String bid, int page, String photoUri) {
        ContentValues values = new ContentValues();

        if (UserSession.isLoggedIn()) {
            values.put("uid", UserSession.getUserId(context));
        }

        values.put("bid", bid);
        values.put("page", page);
        values.put("photo_uri", photoUri);

        return insertValues(values);
    }

    /**
     * The logged-out filter has no uid term, so it matches that book page's rows for every user,
     * not only rows saved without one.
     */
    public ArrayList<Photograph> getPhotos(String bid, int page) {
        if (UserSession.isLoggedIn()) {
            return queryPhotos(SqlWhere.forUserBookPage(UserSession.getUserId(context), bid, page));
        } else {
            return queryPhotos(SqlWhere.forBookPage(bid, page));
        }
    }

    /**
     * Reads only page and photo_uri, so each Photograph is built from those two columns; after an
     * error the list holds the rows read so far.
     */
    private ArrayList<Photograph> queryPhotos(String where) {
        ArrayList<Photograph> entries = new ArrayList<Photograph>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            String[] reduced = new String[]{
                    "page",
                    "photo_uri"
            };

            c = db.query("photograph", reduced, where, null, null, null, null);

            while (c != null && c.moveToNext()) {
                entries.add(new Photograph(c));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return entries;
    }
}
