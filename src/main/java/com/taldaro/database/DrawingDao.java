/*
 * Records that a page of a book has a drawing by inserting a row into the drawing table, tagged
 * with the current user when one is logged in.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;

import com.taldaro.session.UserSession;

public class DrawingDao extends BaseDbHelper {
    private static volatile DrawingDao instance;

    private DrawingDao(Context context) {
        super(context);
        this.context = context;
        this.table = "drawing";
    }

    public static DrawingDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DrawingDao.class) {
                if (instance == null) {
                    instance = new DrawingDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the page already had a row or the insert succeeded; when logged out the
     * inserted row gets no uid value.
     */
    public boolean savePage(String bookPath, int pageNum) {
        boolean pageExists = existsForPage(bookPath, pageNum);
        boolean pageAdded = pageExists;

        if (!pageExists) {
            ContentValues values = new ContentValues();
            if (UserSession.isLoggedIn()) {
                values.put("uid", UserSession.getUserId(context));
            }
            values.put("bid", bookPath);
            values.put("page", pageNum);
            pageAdded = insertValues(values);
        }

        return pageAdded;
    }
}
