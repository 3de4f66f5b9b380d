/*
 * Builds a page-level note from a cursor or as an empty object to be filled by the caller.
 */
package com.taldaro.database;

import android.database.Cursor;

public class PageNote {
    public static final int TYPE_100 = 100;
    public static final int TYPE_101 = 101;
    public static final int TYPE_102 = 102;
    public static final int TYPE_103 = 103;

    public int page;
    public int type;
    public String noteText;

    public PageNote() {
    }

    /**
     * Reads only page and note_text, and sets type to TYPE_101 in every case.
     */
    public PageNote(Cursor cursor) {
        if (cursor != null) {
            this.page = cursor.getInt(cursor.getColumnIndex("page"));
            this.noteText = cursor.getString(cursor.getColumnIndex("note_text"));
            this.type = TYPE_101;
        }
    }
}
