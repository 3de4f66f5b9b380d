/*
 * Path, network and archive helpers for engine and content assets, stored under one directory per
 * type. fetchDetails, fetchRequired and resolveSignedUrl query the configured API with two-minute
 * timeouts and return null when the request or JSON parsing fails. contentLength and remoteLength
 * find an archive size. downloadFile and verifyDownload move a zip into the type directory and
 * unpack it, and cleanOrphans prunes entries the version table does not know.
 */
package com.taldaro.download;

import android.content.Context;

import com.taldaro.StoragePaths;
import com.taldaro.config.R;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.database.GameDao;
import com.taldaro.downloader.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {

    public static final String ENGINE_TYPE = "engine";
    public static final String CONTENT_TYPE = "content";
    public static final String GAME_PREFIX = "game://";

    /**
     * 120000 ms, which is two minutes, used for both the connect and the read timeout.
     */
    public static final int TIMEOUT_MS = 2 * 60 * 1000;

    // Deletes downloaded folders that have no entry in the version table.
    public static void cleanOrphans(Context context) {
        String[] types = {ENGINE_TYPE, CONTENT_TYPE};
        String dir;
        for (String type : types) {
            HashMap<String, Integer> versionMap = GameDao.getInstance(context).getVersionMap(type);
            dir = getGameDir(type);
            String[] children = new File(dir).list();
            // list() returns null when the directory is missing or unreadable, and that case is
            // skipped.
            if (children != null && children.length > 0) {
                Set<String> ids = versionMap.keySet();
                for (String child : children) {
                    // Only exact names that are keys survive, so a leftover id.zip or id_tmp is
                    // deleted too unless the table holds that exact name.
                    if (!ids.contains(child)) DirectoryUtils.delete(getGameDir(type) + "/" + child);
                }
            }
        }
    }

    public static boolean hasFile(String type, String id) {
        File dir = new File(getGameDir(type));
        return new File(dir, id).exists();
    }

    /**
     * Example: type "content" gives the base directory followed by game/content.
     */
    public static String getGameDir(String type) {
        // DownloadTask.ensureDir unpacks assets here too.
        return StoragePaths.getBaseDir(0) + "game/" + type;
    }

    public static JSONArray fetchDetails(Context context, String type, String ids) {
        JSONArray result = null;
        try {
            // ids is appended unencoded; for type "engine" and ids "a,b" the query is
            // /api/engine/details?engine_ids=a,b.
            String endpoint = context.getString(R.string.api_base_url) + "/api/" + type + "/details?" + type + "_ids=" + ids;
            URL url = new URL(endpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String content = IOUtils.toString(connection.getInputStream());
            // The body must be a JSON object whose "response" field is an array.
            result = (new JSONObject(content)).getJSONArray("response");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int remoteLength(String url) {
        int result = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // getContentLength returns -1 when the server sends no length; a failed request leaves
            // 0.
            result = connection.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int contentLength(JSONObject response) {
        int len = 0;
        try {
            // A length given in the response is preferred; otherwise a HEAD request to signed_url
            // asks the server.
            if (response.has("content_length")) {
                len = response.getInt("content_length");
            } else {
                len = remoteLength(response.getString("signed_url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return len;
    }

    public static JSONObject fetchRequired(Context context, String id) {
        JSONObject result = null;
        try {
            String endpoint = context.getString(R.string.api_base_url) + "/api/book/required/" + id + "?content-length=true";
            URL url = new URL(endpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String content = IOUtils.toString(connection.getInputStream());
            result = (new JSONObject(content)).getJSONObject("response");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String resolveSignedUrl(Context context, String uri) {
        String url = null;
        String[] parts = uri.replace(GAME_PREFIX, "").split("/");
        if (parts.length == 2) {
            String type = parts[0];
            String id = parts[1];
            try {
                String endpoint = context.getString(R.string.api_base_url) + "/api/" + type + "/find?" + type + "_id=" + id;
                URL u = new URL(endpoint);
                HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                String content = IOUtils.toString(connection.getInputStream());
                JSONObject response = (new JSONObject(content)).getJSONObject("response");
                if (response != null && response.has("signed_url")) url = response.getString("signed_url");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public static void downloadFile(Context context, String uri, String path) {
        // The uri is parsed the same way as in resolveSignedUrl, but with no part-count check, so
        // it must have at least two parts.
        String[] parts = uri.replace(GAME_PREFIX, "").split("/");
        String type = parts[0];
        String dirName = parts[1];
        File directory = new File(getGameDir(type));
        if (!directory.exists()) directory.mkdirs();
        String zipPath = directory.getAbsolutePath() + "/" + dirName + ".zip";
        String targetPath = directory.getAbsolutePath() + "/" + dirName;
        // Unlike DownloadTask, this unpacks straight into the final folder rather than through a
        // _tmp folder.
        moveFile(path, zipPath);
        verifyDownload(context, targetPath, zipPath);
    }

    public static void moveFile(String original, String target) {
        File originalFile = new File(original);
        // A missing source file does nothing.
        if (originalFile.exists()) originalFile.renameTo(new File(target));
    }

    public static boolean verifyDownload(Context context, String dirPath, String filePath) {
        ZipExtractor extractor = new ZipExtractor(context, filePath, dirPath, 2);
        boolean success = extractor.unzip();
        // The zip is deleted only after a successful unpack, so a failed one stays on disk.
        if (success) (new File(filePath)).delete();
        return success;
    }

}
