/*
 * Prepares a download for a single book. For each book it asks a signing service for a signed URL
 * of the content zip and checks that URL. It then builds a DownloadItem whose file list and total
 * size cover the content zip, the optional prev and rev game zips, and the game assets the book
 * requires. Progress is the count of books prepared, shown in a counting dialog that opens before
 * the work and closes after it; fetchSignedUrl is static and returns null on any network or JSON
 * failure.
 */
package com.belsalin.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belsalin.AppConfig;
import com.belsalin.rest.response.dao.Book;
import com.taldaro.brc.R;
import com.taldaro.database.DownloadItem;
import com.taldaro.database.GameAsset;
import com.taldaro.downloader.DownloadPreparationTask;
import com.taldaro.util.crypto.RequestSigner;
import com.taldaro.download.DownloadUtils;
import com.taldaro.view.ProgressCountDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDownloadTask extends DownloadPreparationTask {
    private static final int TIMEOUT_MS = 120000;

    /**
     * Holds exactly the one book passed to the constructor, since nothing else adds to it.
     */
    private ArrayList<Book> books;

    private String savePath;
    private String downloadUrl;
    private String extractPath;
    private ProgressCountDialog progressDialog;

    public BookDownloadTask(Context context, Book book) {
        super(context);
        books = new ArrayList<>();
        books.add(book);

        // The maximum of 1 matches the single book, so the first progress update fills the dialog.
        progressDialog = new ProgressCountDialog(context, "Preparing Download", 1);
    }

    @Override
    protected ArrayList<DownloadItem> loadItems() throws InstantiationException {
        int progress = 0;
        ArrayList<DownloadItem> items = new ArrayList<>();

        for (Book b : books) {
            DownloadItem item = new DownloadItem();

            item.type = 0;
            item.status = 1;
            item.bookId = b.bid;
            item.bookIdHash = item.bookId.hashCode();
            item.title = b.title;
            item.author = b.author;

            // The content zip path is kept unsigned here and as the first file entry; in this
            // method the signed URL below is used only to validate and measure.
            item.xml = b.content_zip_url; // Actually it's not xml.
            item.xmlIsZip = true; // This one needs to be unzipped.
            item.bookCover = b.cover_img;

            String url = fetchSignedUrl(getContext(), b.content_zip_url);

            // fetchSignedUrl returns null on failure, and URLUtil rejects null as well as
            // non-HTTP(S) schemes. So a failed signing throws InstantiationException out of
            // loadItems before any item is returned.
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                throw new InstantiationException();
            }

            item.fileList = new LinkedList<>();
            item.fileList.add(b.content_zip_url);
            // Starts the total from the content zip's remote length; game zips and required assets
            // add to it.
            item.totalSize = DownloadUtils.remoteLength(url);

            if (!TextUtils.isEmpty(b.prev_game_zip_url)) {
                addGameZip(item, b.prev_game_zip_url);
            }
            if (!TextUtils.isEmpty(b.rev_game_zip_url)) {
                addGameZip(item, b.rev_game_zip_url);
            }
            // Required assets are fetched per book id; a null result adds nothing.
            addRequiredGames(item, DownloadUtils.fetchRequired(getContext(), b.bid));

            items.add(item);
            // Pre-increment, so the first prepared book reports 1, not 0.
            publishProgress(++progress);
        }

        return items;
    }

    /**
     * The games of the book's page links (their content and engines) come down with it as game:// files, which the
     * download resolves and unpacks into the game folders; required maps each type to its assets.
     */
    private void addRequiredGames(DownloadItem item, JSONObject required) {
        for (String type : new String[]{DownloadUtils.CONTENT_TYPE, DownloadUtils.ENGINE_TYPE}) {
            // A missing map or type yields no array, so the inner loop runs zero times. optLong
            // gives 0 for an asset without content_length, so such an asset adds a file entry but
            // no size.
            JSONArray assets = required == null ? null : required.optJSONArray(type);
            for (int i = 0; assets != null && i < assets.length(); i++) {
                item.fileList.add(DownloadUtils.GAME_PREFIX + type + "/" + new GameAsset(type, assets.optJSONObject(i)).id);
                item.totalSize += assets.optJSONObject(i).optLong("content_length");
            }
        }
    }

    private void addGameZip(DownloadItem item, String url) {
        // Zips whose remote length is 0 or less are left out entirely, neither listed nor counted.
        // For example, a reported length of 0 for the rev zip leaves only the content zip, the
        // prev zip and the assets.
        long totalSize = DownloadUtils.remoteLength(url);
        if (totalSize > 0) {
            item.fileList.add(url);
            item.totalSize += totalSize;
        }
    }

    public static String fetchSignedUrl(Context context, String path) {
        String timeStamp = Long.toString(System.currentTimeMillis());
        String key = context.getString(R.string.signed_url_secret_key);
        // The signature covers the full request URL and the millisecond timestamp, and both are
        // sent as headers.
        String hash = RequestSigner.signWithKey(key, AppConfig.signedUrlApi + path, timeStamp);

        try {
            URL url = new URL(AppConfig.signedUrlApi + path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 120 seconds for connecting and again for reading.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("X-Authorization", hash);
            conn.setRequestProperty("X-Timestamp", timeStamp);
            conn.setUseCaches(false);

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            StringBuilder sb = new StringBuilder();

            String line;
            // Lines are joined without separators, which keeps the JSON intact, since line breaks
            // between JSON tokens are only whitespace.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            String response = sb.toString();

            JSONObject json = new JSONObject(response);
            // Expects {"results": {"signed_url": ...}}; a missing key throws JSONException and the
            // method returns null.
            String signedUrl = json.getJSONObject("results").getString("signed_url");
            return signedUrl;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the number of books prepared so far.
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(ArrayList<DownloadItem> items) {
        super.onPostExecute(items);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
