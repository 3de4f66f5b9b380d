/*
 * Holds the page and photo URI read from a photograph row.
 */
package com.taldaro.database;

import android.database.Cursor;

public class Photograph {
    public int page;
    public String photoUri;

    public Photograph() {
    }

    public Photograph(Cursor cursor) {
        if (cursor != null) {
            this.page = cursor.getInt(cursor.getColumnIndex("page"));
            this.photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
        }
    }
}
