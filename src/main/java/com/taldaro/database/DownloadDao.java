/*
 * Reads and writes rows of the download table, one row per book per user, through one shared
 * instance. Public methods build a where clause with SqlWhere and pass it to a private cursor loop
 * or to the inherited insert and update helpers. When UserSession reports a login, the clause is
 * usually limited to the current user; otherwise it matches the book alone or has no filter. Every
 * read catches RuntimeException, prints it and returns what it has collected, so callers get an
 * empty list, an empty map or null rather than an exception.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldaro.session.UserSession;
import com.taldaro.util.StringListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class DownloadDao extends BaseDbHelper {
    /**
     * Sort codes that getSortOrder and getDownloadsSorted accept; any other int sorts by title.
     */
    public static final int SORT_CREATED = 0;
    public static final int SORT_TITLE = 1;
    public static final int SORT_LAST_READ = 2;

    /**
     * Volatile so that the double-checked lock in getInstance gives other threads a fully built
     * object.
     */
    private static volatile DownloadDao instance;

    private DownloadDao(Context context) {
        super(context);
        this.context = context;
        this.table = "download";
    }

    /**
     * Runs a DISTINCT query over all columns, so rows that are equal in every column collapse into
     * one item; a null selection returns the whole table.
     */
    private ArrayList<DownloadItem> queryDownloads(String selection) {
        ArrayList<DownloadItem> downloads = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase().query(true, "download", getColumns(), selection, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                DownloadItem item = new DownloadItem(cursor);
                downloads.add(item);
            }

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return downloads;
    }

    /**
     * The loop keeps overwriting item, so when several rows match (for example the same bid under
     * two uids) the last row the cursor yields is returned; no match or an exception gives null.
     */
    private DownloadItem queryDownload(String selection) {
        DownloadItem item = null;
        Cursor cursor = null;

        try {
            cursor = getDatabase().query("download", getColumns(), selection, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                item = new DownloadItem(cursor);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return item;
    }

    /**
     * Same loop as queryDownloads but without DISTINCT, so duplicate rows each appear in the list.
     */
    private ArrayList<DownloadItem> queryDownloadList(String selection) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase().query("download", getColumns(), selection, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                DownloadItem item = new DownloadItem(cursor);
                items.add(item);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return items;
    }

    /**
     * Column list passed to every full-row query in this class, so each DownloadItem is built from
     * a cursor over exactly these columns.
     */
    private String[] getColumns() {
        String[] columns = {
                "type",
                "uid",
                "bid",
                "status",
                "title",
                "author",
                "isbn",
                "book_cover",
                "version",
                "xml",
                "file_list",
                "total_size",
                "downloaded",
                "storage",
                "created",
                "modified",
                "expired",
                "updated",
                "lastread",
                "access_code",
                "from_code_generator"};

        return columns;
    }

    /**
     * Only the first caller's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static DownloadDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDao.class) {
                if (instance == null) {
                    instance = new DownloadDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns distinct bid values, so a book stored under several uids appears once when the
     * selection does not filter by user.
     */
    private ArrayList<String> queryBids(String selection) {
        ArrayList<String> bids = new ArrayList<>();
        Cursor cursor = null;

        try {
            // true for distinct results
            cursor = getDatabase().query(true, "download", new String[]{"bid"}, selection, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String bid = cursor.getString(0);
                bids.add(bid);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return bids;
    }

    /**
     * order is an ORDER BY string such as the one getSortOrder returns; DISTINCT still collapses
     * fully equal rows.
     */
    private ArrayList<DownloadItem> queryDownloadsOrdered(String selection, String order) {
        ArrayList<DownloadItem> downloads = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase().query(Boolean.TRUE, "download", getColumns(), selection, null, null, null, order, null);
            while (cursor != null && cursor.moveToNext()) {
                DownloadItem item = new DownloadItem(cursor);
                downloads.add(item);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return downloads;
    }

    /**
     * Returns every user's rows, newest created first, with no login filter.
     */
    public ArrayList<DownloadItem> getAllDownloads() {
        return queryDownloadsOrdered(null, getSortOrder(SORT_CREATED));
    }

    /**
     * When logged in it matches both uid and bid; when logged out it matches the bid for any uid.
     * Ties resolve as in queryDownload.
     */
    public DownloadItem getUserDownload(String bid) {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId(context);
            return queryDownload(SqlWhere.forUserBookRecords(uid, bid));
        } else {
            return queryDownload(SqlWhere.forBookRecords(bid));
        }
    }

    public DownloadItem getDownloadByKey(String bid) {
        return queryDownload(SqlWhere.forBookRecords(bid));
    }

    public ArrayList<DownloadItem> getDownloadsByKey(String bid) {
        return queryDownloadList(SqlWhere.forBookRecords(bid));
    }

    public int getStatus(String bid) {
        DownloadItem item = queryDownload(SqlWhere.forBookRecords(bid));
        // Returns 7 when no row exists for the bid; otherwise it returns the status of the last
        // matching row across all users.
        return item != null ? item.status : 7;
    }

    public void saveDownload(DownloadItem item) {
        // Skips the insert when hasUserDownload finds a row, which avoids a second row for the
        // same user and book. When logged out the check ignores uid, so any existing row for the
        // book blocks the insert.
        if (hasUserDownload(UserSession.getUserId(context), item.bookId)) {
            return;
        }

        ContentValues contentValues = item.toContentValues();

        // The uid key is always put, as an empty string when nobody is logged in, and it replaces
        // any uid that toContentValues set.
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId(context);
            contentValues.put("uid", uid);
        } else {
            contentValues.put("uid", "");
        }

        insertValues(contentValues);
    }

    public boolean hasDownload(String bid) {
        return hasRows(SqlWhere.forBookRecords(bid));
    }

    /**
     * uid is used only when logged in; otherwise any row for the bid counts.
     */
    public boolean hasUserDownload(String uid, String bid) {
        if (UserSession.isLoggedIn()) {
            return hasRows(SqlWhere.forUserBookRecords(uid, bid));
        } else {
            return hasRows(SqlWhere.forBookRecords(bid));
        }
    }

    /**
     * Returns a map keyed by book id; when logged out it covers every user's rows.
     */
    public Map<String, DownloadItem> getDownloadMap() {
        Map<String, DownloadItem> downloadMap;

        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId(context);
            downloadMap = queryDownloadMap(SqlWhere.forUser(uid));
        } else {
            downloadMap = queryDownloadMap(null);
        }

        return downloadMap;
    }

    public Map<String, DownloadItem> queryDownloadMap(String selection) {
        Map<String, DownloadItem> downloads = new HashMap<>();
        Cursor cursor = null;

        try {
            // true for distinct results
            cursor = getDatabase().query(true, "download", getColumns(), selection, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                DownloadItem item = new DownloadItem(cursor);
                // When two rows share a bookId, the row read later replaces the earlier one, so
                // the map holds one item per book.
                downloads.put(item.bookId, item);
            }

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return downloads;
    }

    public ArrayList<String> getDownloadIds() {
        ArrayList<String> downloadIds;

        if (UserSession.isLoggedIn()) {
            downloadIds = queryBids(SqlWhere.forUser(UserSession.getUserId(context)));
        } else {
            downloadIds = queryBids(null);
        }

        return downloadIds;
    }

    /**
     * The sort code goes through getSortOrder; for example SORT_LAST_READ (2) gives "lastread
     * DESC", most recently read first.
     */
    public ArrayList<DownloadItem> getDownloadsSorted(int sort) {
        if (UserSession.isLoggedIn()) {
            String uid = UserSession.getUserId(context);
            return queryDownloadsOrdered(SqlWhere.forUser(uid), getSortOrder(sort));
        } else {
            return queryDownloadsOrdered(null, getSortOrder(sort));
        }
    }

    /**
     * Downloads in the given status (DownloadStatus.STATUS_*).
     */
    public ArrayList<DownloadItem> getDownloadsByCategory(int status) {
        String uid;
        ArrayList<DownloadItem> downloads;

        // When logged out, rows in that status are returned for every uid.
        if (UserSession.isLoggedIn()) {
            uid = UserSession.getUserId(context);
            downloads = queryDownloads(SqlWhere.forUserStatus(uid, status));
        } else {
            downloads = queryDownloads(SqlWhere.forStatus(status));
        }

        return downloads;
    }

    /**
     * Updates every row for the bid whatever its uid, and stamps modified with the current epoch
     * milliseconds.
     */
    public void setDownloaded(String bid, long downloadedBytes) {
        ContentValues values = new ContentValues();
        values.put("modified", System.currentTimeMillis());
        values.put("downloaded", downloadedBytes);
        updateValues(SqlWhere.forBookRecords(bid), values);
    }

    /**
     * Unlike the other updates, this one is limited to the current user's row when logged in, so
     * one user's reading time does not touch another user's row.
     */
    public void markLastRead(String bid) {
        ContentValues values = new ContentValues();

        String where = UserSession.isLoggedIn() ?
                SqlWhere.forUserBookRecords(UserSession.getUserId(context), bid) :
                SqlWhere.forBookRecords(bid);

        values.put("lastread", System.currentTimeMillis());

        updateValues(where, values);
    }

    /**
     * Stores the queue as one string through StringListUtils.join, along with the byte count; like
     * setDownloaded, it updates all rows for the bid.
     */
    public void saveFileList(String bid, Queue<String> fileList, long downloadedBytes) {
        ContentValues values = new ContentValues();
        values.put("modified", System.currentTimeMillis());
        values.put("file_list", StringListUtils.join(fileList));
        values.put("downloaded", downloadedBytes);
        updateValues(SqlWhere.forBookRecords(bid), values);
    }

    /**
     * Returns the result of updateValues for the bid's rows across all users.
     */
    public boolean setStatus(String bid, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("modified", System.currentTimeMillis());

        return updateValues(SqlWhere.forBookRecords(bid), values);
    }

    /**
     * Unknown codes fall into default and sort by title, the same as SORT_TITLE; SORT_CREATED and
     * SORT_LAST_READ sort newest first.
     */
    public static String getSortOrder(int sort) {
        String order;

        switch (sort) {
            case SORT_TITLE:
                order = "title ASC";
                break;
            case SORT_CREATED:
                order = "created DESC";
                break;
            case SORT_LAST_READ:
                order = "lastread DESC";
                break;
            default:
                order = "title ASC";
        }

        return order;
    }
}
