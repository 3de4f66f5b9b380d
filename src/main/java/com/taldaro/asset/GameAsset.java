/*
 * A flat record of one game asset: type, id, version, extra and a dependencies string. It is
 * filled from ResourceBase objects, where the resource's config text becomes the dependencies,
 * from a database Cursor row, or directly through the constructors.
 */
package com.taldaro.asset;

import android.database.Cursor;

import java.util.ArrayList;

public class GameAsset {

    public String type;
    public String id;
    public int version;
    public String extra;
    public String dependencies;

    public GameAsset() {}

    /**
     * Skips null entries and any resource whose version is 0 or negative; an empty input list
     * yields an empty result.
     */
    public static ArrayList<GameAsset> fromResources(ArrayList<? extends ResourceBase> resources) {
        ArrayList<GameAsset> assets = new ArrayList<>();

        for (ResourceBase resource : resources) {
            if (resource != null && resource.getVersion() > 0) {
                assets.add(new GameAsset(
                    resource.getType(),
                    resource.getId(),
                    resource.getVersion(),
                    resource.getExtra(),
                    resource.getConfigJson()
                ));
            }
        }

        return assets;
    }

    /**
     * Reads only type, id, version and dependencies from the current row. Extra stays null, and a
     * null cursor leaves every field at its default.
     */
    public GameAsset(Cursor c) {
        if (c != null) {
            type         = c.getString(c.getColumnIndex("game_asset_type"));
            id           = c.getString(c.getColumnIndex("game_asset_id"));
            version      = c.getInt(c.getColumnIndex("game_asset_version"));
            dependencies = c.getString(c.getColumnIndex("game_dependencies"));
        }
    }

    public GameAsset(
        String type,
        String id,
        int version,
        String extra
    ) {
        this.type    = type;
        this.id      = id;
        this.version = version;
        this.extra   = extra;
    }

    public GameAsset(
        String type,
        String id,
        int version,
        String extra,
        String dependencies
    ) {
        this(type, id, version, extra);
        this.dependencies = dependencies;
    }
}
