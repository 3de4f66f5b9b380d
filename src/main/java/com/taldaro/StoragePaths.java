/*
 * Holds static storage directories and shared intent, mode and code constants, and builds file
 * paths for downloaded books. initPaths must run first; BaseApplication.onCreate calls it, and
 * until then the directory fields are null. buildItemPath turns a storage choice, book id and URL
 * into a path under the base directory from getBaseDir. getThumbnailPath and getItemPath build on
 * that result. getAppMode and getVersionName read the app's package information.
 */
package com.taldaro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.taldaro.database.DownloadItem;
import com.taldaro.common.io.PathUtils;
import com.taldaro.device.StorageUtils;

import java.io.File;
import java.util.Locale;

public class StoragePaths {
    public static final int MODE_DEBUG = 100;
    public static final int MODE_RELEASE = 200;
    public static final String UNUSED_VALUE = "unused";
    public static final String SAMSUNG_MANUFACTURER = "samsung";

    public static final int CODE_START = 30001;
    public static final int CODE_STOP = 30002;
    public static final int CODE_CANCEL = 30003;

    public static final String TYPE_BOOK = "book";
    public static final String BOOK_BASE_DIR_KEY = "book_base_dir";
    public static final String EXTRA_BID = "bid";
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_BLIND_MODE = "blind_mode";
    public static final String EXTRA_VIEWER_TYPE = "viewer_type";
    public static final String EXTRA_START_PAGE = "start_page";
    public static final String EXTRA_MIN_PAGE = "min_page";
    public static final String EXTRA_MAX_PAGE = "max_page";

    public static final int SOURCE_LOCAL = 1;
    public static final int SOURCE_REMOTE = 2;
    private static final String THUMBNAIL_FILE_NAME = "t_0001.ipf";
    private static String cacheDir;
    private static String filesDir;
    private static String storageRoot;

    public static String getBaseDir(int storage) {
        // Only 1 (SOURCE_LOCAL) selects storageRoot; 2 and any other value select filesDir.
        return storage == 1 ? storageRoot : filesDir;
    }

    public static String getThumbnailPath(int storage, String bookId, String url) {
        String itemPath = buildItemPath(storage, bookId, url);
        // An empty item path means there is no base directory, so null is returned instead of a
        // path starting at /thumbnail.
        if (!TextUtils.isEmpty(itemPath)) {
            return itemPath + "/thumbnail/" + THUMBNAIL_FILE_NAME;
        }
        return null;
    }

    public static String buildItemPath(int storage, String bookId, String url) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(getBaseDir(storage))) {
            sb.append(getBaseDir(storage));
            if (url.toLowerCase(Locale.US).endsWith(".zip")) {
                sb.append(bookId);
            } else {
                String fileName = PathUtils.getFileName(url);
                // Prefix the book id only when the URL path does not already contain it
                if (!Uri.parse(url).getPath().toLowerCase(Locale.US).contains(bookId.toLowerCase(Locale.US))) {
                    sb.append(bookId);
                    sb.append(File.separator);
                }
                sb.append(fileName);
            }
        }
        // Returns an empty string, not null, when the base directory is empty or not yet
        // initialised.
        return sb.toString();
    }

    public static String getItemPath(DownloadItem downloadItem) {
        if (downloadItem != null) {
            // The item's xml field serves as the URL from which the path is built.
            return buildItemPath(downloadItem.storage, downloadItem.bookId, downloadItem.xml);
        }
        return null;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static int getAppMode(Context context) {
        // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE, so debuggable builds report MODE_DEBUG and
        // all others report MODE_RELEASE.
        return (context.getApplicationInfo().flags & 2) != 0 ? MODE_DEBUG : MODE_RELEASE;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
            return versionName;
        }
    }

    public static void initPaths(Context context) {
        // A trailing separator is added to both app directories so buildItemPath can append names
        // directly.
        cacheDir = context.getExternalCacheDir() + "/";
        filesDir = context.getExternalFilesDir(null) + "/";
        storageRoot = StorageUtils.getExternalStoragePath(context);
    }
}
