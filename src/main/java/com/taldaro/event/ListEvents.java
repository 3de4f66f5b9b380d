/*
 * Event payloads for the asset list: Downloaded carries the outdated assets from
 * Downloader.checkUpdates, Loaded the failures left by downloadAll, Cleared marks an emptied list,
 * and Toggled carries DownloadTask's finishOnComplete flag.
 */
package com.taldaro.event;

import com.taldaro.database.GameAsset;

import java.util.ArrayList;

public class ListEvents {

    public static class Cleared { }

    public static class Downloaded {

        public ArrayList<GameAsset> items;

        public Downloaded(ArrayList<GameAsset> assets) {
            items = assets;
        }

    }

    public static class Loaded {

        public ArrayList<GameAsset> items;

        public Loaded(ArrayList<GameAsset> assets) {
            items = assets;
        }

    }

    public static class Toggled {

        public boolean enabled;

        public Toggled(boolean enabled) {
            this.enabled = enabled;
        }

    }

}
