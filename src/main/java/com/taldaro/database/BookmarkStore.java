/*
 * Records bookmarked pages in the bookmarked table through a lazily created singleton that shares
 * BaseDbHelper's insert support, tagging each row with the user id when a session is logged in.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;

import com.taldaro.session.UserSession;

import static com.taldaro.database.DatabaseKeys.BOOK_ID;
import static com.taldaro.database.DatabaseKeys.PAGE;
import static com.taldaro.database.DatabaseKeys.TABLE_BOOKMARKED;
import static com.taldaro.database.DatabaseKeys.USER_ID;

public class BookmarkStore extends BaseDbHelper {
    private static volatile BookmarkStore INSTANCE = null;

    private BookmarkStore(Context context) {
        super(context);
        this.context = context;
        this.table = TABLE_BOOKMARKED;
    }

    /**
     * Double-checked locking over the volatile field; only the first caller's Context is kept.
     */
    public static BookmarkStore getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (BookmarkStore.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BookmarkStore(context);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Each call inserts a new row with no lookup for an existing bookmark of the same page; the
     * result of insertValues is returned as is.
     */
    public boolean addBookmark(String bookId, int pageNumber) {
        ContentValues values = new ContentValues();

        if (UserSession.isLoggedIn()) {
            String userId = UserSession.getUserId(context);
            values.put(USER_ID, userId);
        }

        values.put(BOOK_ID, bookId);
        values.put(PAGE, pageNumber);

        return insertValues(values);
    }
}
