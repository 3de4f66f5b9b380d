/*
 * Plain event payloads grouped under Updates and Errors; every nested class only stores its
 * constructor arguments in public fields and has no behavior.
 */
package com.taldaro.event;

import com.taldaro.database.DownloadItem;

public class Events {

    public static class Updates {

        public static class Update {

            public String name;
            public int version;

            public Update(String name, int version) {
                this.name = name;
                this.version = version;
            }
        }

        public static class Download {

            public String id;
            public long size;
            public int version;

            public Download(String id, long size, int version) {
                this.id = id;
                this.size = size;
                this.version = version;
            }

        }

        /**
         * Installed and Failure both carry a DownloadItem, kept by reference as passed.
         */
        public static class Installed {
            public DownloadItem data;

            public Installed(DownloadItem data) {
                this.data = data;
            }

        }

    }

    public static class Errors {

        /**
         * MissingFile and InvalidName each carry a single string, a path or a name.
         */
        public static class MissingFile {
            public String path;

            public MissingFile(String path) {
                this.path = path;
            }
        }

        public static class InvalidName {
            public String name;

            public InvalidName(String name) {
                this.name = name;
            }
        }

        public static class Failure {

            public DownloadItem item;

            public Failure(DownloadItem item) {
                this.item = item;
            }

        }

    }

}
