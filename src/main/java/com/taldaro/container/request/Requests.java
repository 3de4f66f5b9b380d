/*
 * Groups small holder classes that carry a key, a settings map or download parameters, plus an
 * empty marker type.
 */
package com.taldaro.container.request;

import com.taldaro.container.model.Book2;
import com.taldaro.container.model.SettingMap;

public class Requests {
    public static class KeyRequest {

        public String key;

        public KeyRequest(String key) {
            this.key = key;
        }
    }

    public static class EmptyRequest {

    }

    public static class SettingsHolder {

        public SettingMap settings;

        public SettingsHolder(SettingMap settings) {
            this.settings = settings;
        }

    }

    /**
     * Built either around a Book2, optionally forced, or around a raw url and target path with an
     * overwrite choice; fields that the chosen constructor does not set stay null or false.
     */
    public static class DownloadRequest {

        public Book2 book;
        public String url;
        public String path;
        public boolean overwrite;
        public boolean forced;

        public DownloadRequest(Book2 book) {
            this.book = book;
        }

        public DownloadRequest(Book2 book, boolean forced) {
            this.book = book;
            this.forced = forced;
        }

        public DownloadRequest(String url, String path, boolean overwrite) {
            this.url = url;
            this.path = path;
            this.overwrite = overwrite;
        }

    }

}
