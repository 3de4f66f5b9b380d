/*
 * Tracks which game components belong to which book in the games table; each row holds a bid, a
 * type, an id and a version. Writers insert rows per book and change versions by type and id.
 * Readers either list one book's rows as GameAsset objects or build an id-to-version map for one
 * type, such as "content" or "engine".
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class GameDao extends BaseDbHelper {
    private static volatile GameDao instance;

    private GameDao(Context context) {
        super(context);
        this.context = context;
        this.table = "games";
    }

    /**
     * The map is keyed by id alone, so if the same id appears with more than one version, the
     * version read last wins; DISTINCT removes only rows that are equal in all three columns.
     */
    private HashMap<String, Integer> queryVersionMap(String selection) {
        HashMap<String, Integer> versionMap = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase().query(true, "games",
                    new String[]{"type", "id", "version"}, selection, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                GameAsset item = new GameAsset(cursor);
                versionMap.put(item.id, item.version);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return versionMap;
    }

    private String[] getColumns() {
        String[] columns = {
                "bid",
                "type",
                "id",
                "version"};

        return columns;
    }

    public static GameDao getInstance(Context context) {
        if (instance == null) {
            synchronized (GameDao.class) {
                if (instance == null) {
                    instance = new GameDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * A plain insert with no existence check, returning the result of insertValues.
     */
    public boolean insertGame(String bQid, String type, String id, int version) {
        ContentValues values = new ContentValues();

        values.put("bid", bQid);
        values.put("type", type);
        values.put("id", id);
        values.put("version", version);

        return insertValues(values);
    }

    public HashMap<String, Integer> getVersionMap(String type) {
        return queryVersionMap(SqlWhere.forType(type));
    }

    public HashMap<String, Integer> getContentVersions() {
        return getVersionMap("content");
    }

    public HashMap<String, Integer> getEngineVersions() {
        return getVersionMap("engine");
    }

    /**
     * Reads the full column set for one book; on error the games read so far are returned.
     */
    public ArrayList<GameAsset> queryGames(String bid) {
        ArrayList<GameAsset> games = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase().query("games", getColumns(), SqlWhere.forBookRecords(bid), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                GameAsset game = new GameAsset(cursor);
                games.add(game);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return games;
    }

    /**
     * Changes the version on every row with this type and id, across all books that reference it.
     */
    public void updateVersion(String type, String id, int version) {
        ContentValues values = new ContentValues();
        values.put("version", version);

        updateValues(SqlWhere.forTypeId(type, id), values);
    }
}
