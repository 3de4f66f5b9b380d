/*
 * Holds one game asset, either parsed from a server JSON object or read from a games row. The two
 * paths fill different fields: JSON sets signedUrl but never bookId, and the cursor sets bookId
 * only when the query returned a bid column.
 */
package com.taldaro.database;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAsset {
    public String bookId;
    public String type;
    public String id;
    public int version;

    public String signedUrl;

    public GameAsset() {
    }

    /**
     * The id key is built from the type, so type "puzzle" reads "puzzle_id". type is set first,
     * and a missing key stops parsing; fields assigned before the failure keep their values and
     * the rest stay at their defaults.
     */
    public GameAsset(String type, JSONObject asset) {
        if (null != asset) {
            try {
                this.type = type;
                this.id = asset.getString(type + "_id");
                this.version = asset.getInt("version");
                this.signedUrl = asset.getString("signed_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public GameAsset(Cursor cursor) {
        if (cursor != null) {
            int indexBookId = cursor.getColumnIndex("bid");
            if (indexBookId >= 0) {
                this.bookId = cursor.getString(indexBookId);
            }
            this.type = cursor.getString(cursor.getColumnIndex("type"));
            this.id = cursor.getString(cursor.getColumnIndex("id"));
            this.version = cursor.getInt(cursor.getColumnIndex("version"));
        }
    }
}
