/*
 * Checks installed assets against the server and downloads replacements, each job on its own new
 * thread, and reports results through the event bus. checkUpdates compares the local version maps
 * with the details API and posts the outdated entries as a Downloaded event. downloadAll installs
 * a list, then posts Cleared when the list ends up empty or Loaded with the entries that failed.
 * downloadToFile is the shared streaming step, also used by DownloadTask.
 */
package com.taldaro.download;

import android.content.Context;

import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.database.GameAsset;
import com.taldaro.database.GameDao;
import com.taldaro.event.EventBus;
import com.taldaro.event.ListEvents;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {

    private static final int BUFFER_SIZE = 8192;

    public static void checkUpdates(final Context context, final HashMap<String, Integer> engineVersions,
                                    final HashMap<String, Integer> contentVersions) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<GameAsset> needUpdate = new ArrayList<>();
                String[] types = {DownloadUtils.ENGINE_TYPE, DownloadUtils.CONTENT_TYPE};
                HashMap<String, Integer> versionMap; JSONArray items;
                for (String type : types) {
                    versionMap = type.equals(DownloadUtils.ENGINE_TYPE) ? engineVersions : contentVersions;
                    items = DownloadUtils.fetchDetails(context, type, joinKeys(versionMap));
                    if (items != null && items.length() > 0) {
                        Integer version; JSONObject item; int len = items.length();
                        for (int i = 0; i < len; i++) {
                            try {
                                item = items.getJSONObject(i);
                                version = versionMap.get(item.getString(type + "_id"));
                                // The Integer is unboxed for a numeric comparison; only ids in the
                                // local map with a different version are queued, whether the
                                // server's version is higher or lower, e.g. local 3 versus server
                                // 2.
                                if (version != null && version != item.getInt("version")) {
                                    needUpdate.add(new GameAsset(type, item));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Nothing is posted when no asset is outdated or every request failed.
                if (needUpdate.size() > 0) EventBus.post(new ListEvents.Downloaded(needUpdate));
            }
        }.start();
    }

    public static boolean downloadToFile(final String url, String target) {
        boolean downloaded = false;
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            URL u = new URL(url);
            //Open a connection to that URL.
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // Asks for an open-ended range from byte zero, so a 206 partial response covering the
            // whole resource is accepted like a 200.
            c.setRequestProperty("Range", "bytes=0-");
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setConnectTimeout(2 * 60 * 1000);
            c.setReadTimeout(2 * 60 * 1000);
            c.connect();
            int res = c.getResponseCode();
            // An unknown length, which getContentLength reports as -1, or an empty body is treated
            // as failure.
            if ((res == 200 || res == 206) && c.getContentLength() > 0) {
                in = new BufferedInputStream(c.getInputStream());
                fos = new FileOutputStream(target);
                byte[] buffer = new byte[BUFFER_SIZE];
                int len1 = 0;
                while ((len1 = in.read(buffer)) != -1) fos.write(buffer, 0, len1);
                // Set only after the stream reaches its end; an exception during the copy leaves a
                // partial file and returns false.
                downloaded = true;
            } else {
                downloaded = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } finally {
            // Either stream may still be null if the request failed before it was opened;
            // closeQuietly accepts null.
            try {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(fos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return downloaded;
    }

    /**
     * Joins keys with commas in the map's iteration order, e.g. keys a and b give "a,b" or "b,a";
     * a null or empty map gives "".
     */
    private static String joinKeys(HashMap<String, Integer> versionMap) {
        StringBuilder builder = new StringBuilder();
        if (versionMap != null && versionMap.size() > 0) {
            for (String key : versionMap.keySet()) {
                if (builder.length() > 0) builder.append(",");
                builder.append(key);
            }
        }
        return builder.toString();
    }

    public static void downloadAll(final Context context, final ArrayList<GameAsset> items) {
        new Thread() {
            @Override
            public void run() {
                boolean downloaded = false; boolean verified = false; GameAsset item;
                String dir, file, tmp; String targetPath;
                for (Iterator<GameAsset> iterator = items.iterator(); iterator.hasNext();) {
                    item = iterator.next();
                    dir = DownloadUtils.getGameDir(item.type);
                    file = dir + "/" + item.id + ".zip";
                    tmp = dir + "/" + item.id + "_tmp";
                    targetPath = dir + "/" + item.id;
                    downloaded = downloadToFile(item.signedUrl, file);
                    // Unpacking runs only when the download succeeded, and it goes into id_tmp
                    // before the live folder is replaced.
                    verified = downloaded && DownloadUtils.verifyDownload(context, tmp, file);
                    if (verified) {
                        DirectoryUtils.delete(targetPath);
                        DownloadUtils.moveFile(tmp, targetPath);
                        GameDao.getInstance(context).updateVersion(item.type, item.id, item.version);
                        // Removing installed entries leaves only the failures in the list posted
                        // as Loaded.
                        iterator.remove();
                    }
                }
                if (items.size() == 0) EventBus.post(new ListEvents.Cleared());
                else EventBus.post(new ListEvents.Loaded(items));
            }
        }.start();
    }

}
