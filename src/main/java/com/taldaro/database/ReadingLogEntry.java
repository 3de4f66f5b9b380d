/*
 * Reads a readinglog row and converts its text read_time to epoch milliseconds.
 */
package com.taldaro.database;

import android.database.Cursor;

import com.taldaro.util.TimeUtils;

import java.util.Locale;

public class ReadingLogEntry {
    public String bookId;
    public int apiType;
    public int stage;
    public int page;
    public long duration;
    public String readTime;

    public ReadingLogEntry(Cursor cursor) {
        if (cursor != null) {
            this.bookId = cursor.getString(cursor.getColumnIndex("bid"));
            this.apiType = cursor.getInt(cursor.getColumnIndex("api_type"));
            this.stage = cursor.getInt(cursor.getColumnIndex("stage"));
            this.page = cursor.getInt(cursor.getColumnIndex("page"));
            this.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            this.readTime = cursor.getString(cursor.getColumnIndex("read_time"));
        }
    }

    /**
     * Parses readTime as UTC in the form year-month-day, a literal T, time with milliseconds, and
     * a literal Z. The conversion relies on TimeUtils.parseUtcDate returning a Date, and readTime
     * must match that pattern.
     */
    public long getReadTimeMillis() {
        return TimeUtils.parseUtcDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", readTime).getTime();
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits in ASCII whatever the device locale.
        return String.format(Locale.US, "bid=%s , type=%d , stage=%d , page=%d , duration=%s , read_time=%s", bookId, apiType, stage, page, duration, readTime);
    }
}
