/*
 * Keeps a local catalogue of game assets, each identified by a type string ("content", "engine" or
 * "theme") plus an id, and carrying a version and a dependencies string. Lookups build a SqlWhere
 * clause and go through queryAssets, which turns each row into a GameAsset. saveAsset pairs a
 * lookup with either insertAsset or an update, so callers can save without knowing whether the
 * asset is already stored.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class GameAssetDao extends BaseDbHelper {
    private static volatile GameAssetDao instance;

    private GameAssetDao(Context context) {
        super(context);
        this.context = context;
        this.table = "game_asset";
    }

    public static GameAssetDao getInstance(Context context) {
        if (instance == null) {
            synchronized (GameAssetDao.class) {
                if (instance == null) {
                    instance = new GameAssetDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads only these four columns. Errors are printed and the rows read so far are returned, so
     * an empty list can mean no match or a failed query.
     */
    public ArrayList<com.taldaro.asset.GameAsset> queryAssets(String selection) {
        ArrayList<com.taldaro.asset.GameAsset> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getDatabase().query("game_asset",
                    new String[]{"game_asset_type", "game_asset_id",
                            "game_asset_version", "game_dependencies"}, selection, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                com.taldaro.asset.GameAsset asset = new com.taldaro.asset.GameAsset(cursor);
                list.add(asset);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Targets the rows that match both the type and the id through SqlWhere.forGameAsset.
     */
    public void deleteAsset(String gameAssetType, String gameAssetId) {
        deleteWhere(SqlWhere.forGameAsset(gameAssetType, gameAssetId));
    }

    /**
     * Inserts with no existence check; saveAsset is the path that avoids duplicate rows for the
     * same type and id.
     */
    public void insertAsset(String gameAssetType, String gameAssetId, int gameAssetVersion, String gameDependencies) {
        ContentValues values = new ContentValues();

        values.put("game_asset_type", gameAssetType);
        values.put("game_asset_id", gameAssetId);
        values.put("game_asset_version", gameAssetVersion);
        values.put("game_dependencies", gameDependencies);

        insertValues(values);
    }

    /**
     * Filters by asset type alone; the where clause carries no user condition, and the getAll
     * methods below call it with a fixed type.
     */
    public ArrayList<com.taldaro.asset.GameAsset> getAssetsByUser(String gameAssetType) {
        return queryAssets(SqlWhere.forGameAssetType(gameAssetType));
    }

    public ArrayList<com.taldaro.asset.GameAsset> getContentAssets(String gameAssetId) {
        return queryAssets(SqlWhere.forGameAsset("content", gameAssetId));
    }

    public ArrayList<com.taldaro.asset.GameAsset> getAllContentAssets() {
        return getAssetsByUser("content");
    }

    public ArrayList<com.taldaro.asset.GameAsset> getAllEngineAssets() {
        return getAssetsByUser("engine");
    }

    public ArrayList<com.taldaro.asset.GameAsset> getEngineAssets(String gameAssetId) {
        return queryAssets(SqlWhere.forGameAsset("engine", gameAssetId));
    }

    public ArrayList<com.taldaro.asset.GameAsset> getAllThemeAssets() {
        return getAssetsByUser("theme");
    }

    public ArrayList<com.taldaro.asset.GameAsset> getThemeAssets(String gameAssetId) {
        return queryAssets(SqlWhere.forGameAsset("theme", gameAssetId));
    }

    public void saveAsset(String gameAssetType, String gameAssetId, int gameAssetVersion, String gameDependencies) {
        ContentValues values = new ContentValues();

        // An asset counts as stored when the lookup on type and id returns any row. If none, all
        // four fields are inserted; otherwise only version and dependencies are updated on the
        // matching rows, and type and id stay as they were.
        if (queryAssets(SqlWhere.forGameAsset(gameAssetType, gameAssetId)).size() == 0) {
            insertAsset(gameAssetType, gameAssetId, gameAssetVersion, gameDependencies);
        } else {
            values.put("game_asset_version", gameAssetVersion);
            values.put("game_dependencies", gameDependencies);
            updateValues(SqlWhere.forGameAsset(gameAssetType, gameAssetId), values);
        }
    }
}
