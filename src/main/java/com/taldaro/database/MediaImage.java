/*
 * Holds one device image as its media-store row id and file path, built from the two values or
 * from a cursor row that has the _ID and DATA columns.
 */
package com.taldaro.database;

import android.database.Cursor;
import android.provider.MediaStore;

public class MediaImage {

    public int imageId;
    public String dataPath;

    public MediaImage(int imageId, String dataPath) {
        this.imageId = imageId;
        this.dataPath = dataPath;
    }

    public MediaImage(Cursor c) {
        this.imageId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
        this.dataPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
    }
}
