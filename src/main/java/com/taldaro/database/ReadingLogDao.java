/*
 * Records reading activity, one row per event, in the readinglog table and reads it back by user,
 * api type and book. The public log methods differ only in which of page, stage, duration and
 * timestamp they fill before calling the shared insert. The getters each pass a SqlWhere clause to
 * one raw-query reader.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldaro.session.UserSession;
import com.taldaro.util.TimeUtils;

import java.util.ArrayList;

public class ReadingLogDao extends BaseDbHelper {
    private static volatile ReadingLogDao instance;
    /**
     * Stage written by logPageRead; the other log methods take their stage from the caller.
     */
    private static int defaultStage = 3;

    private ReadingLogDao(Context context) {
        super(context);

        this.context = context;
        this.table = "readinglog";
    }

    public static ReadingLogDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ReadingLogDao.class) {
                if (instance == null) {
                    instance = new ReadingLogDao(context);
                }
            }
        }

        return instance;
    }

    /**
     * The uid is stored only when a user is logged in.
     */
    private void insertLog(String bid, int apiType, int stage, int page, long duration, String timestamp) {
        ContentValues values = new ContentValues();

        if (UserSession.isLoggedIn()) {
            values.put("uid", UserSession.getUserId(context));
        }

        values.put("bid", bid);
        values.put("stage", stage);
        values.put("api_type", apiType);
        values.put("page", page);
        values.put("duration", duration);
        values.put("read_time", timestamp);

        insertValues(values);
    }

    private ArrayList<ReadingLogEntry> queryLogs(String where) {
        Cursor c = null;

        ArrayList<ReadingLogEntry> logs = new ArrayList<ReadingLogEntry>();

        try {

            // Only the first column of the clause gets the table prefix: forUser("u1") gives WHERE
            // readinglog.uid='u1', and any later AND terms stay unprefixed.
            String query = "SELECT * FROM readinglog" +
                    " WHERE readinglog." + where;

            SQLiteDatabase db = getDatabase();

            c = db.rawQuery(query, null);

            while (c != null && c.moveToNext()) {
                ReadingLogEntry l = new ReadingLogEntry(c);
                logs.add(l);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return logs;
    }

    /**
     * The filter has no user or book term, so matching rows of every user and book are removed.
     */
    public void deleteLogs(int apiType, int page, String timestamp) {
        String where = SqlWhere.forReadingLog(apiType, page, timestamp);
        deleteWhere(where);
    }

    /**
     * Stores page 0 and the current UTC time from TimeUtils.
     */
    public void logDuration(String bid, int apiType, int stage, long duration) {
        insertLog(bid, apiType, stage, 0, duration, TimeUtils.nowUtcString());
    }

    public void logPageRead(String bid, int apiType, int page, long duration, String timestamp) {
        insertLog(bid, apiType, defaultStage, page, duration, timestamp);
    }

    /**
     * Writes page 0 and duration 0 with the given stage and time.
     */
    public void logPageView(String bid, int apiType, int stage, String timestamp) {
        insertLog(bid, apiType, stage, 0, 0, timestamp);
    }

    public ArrayList<ReadingLogEntry> getLogsByUser(String uid) {
        return queryLogs(SqlWhere.forUser(uid));
    }

    public ArrayList<ReadingLogEntry> getLogsByUserAndApiType(String uid, int apiType) {
        return queryLogs(SqlWhere.forUserApiType(uid, apiType));
    }

    public ArrayList<ReadingLogEntry> getLogsByBookAndApiType(String uid, String bid, int apiType) {
        return queryLogs(SqlWhere.forUserBookApiType(uid, bid, apiType));
    }

}
