/*
 * File helpers for images. They copy content URI data into a file, create uniquely named temporary
 * .jpg or .png files in an album folder of the external cache, and ask the media scanner to index
 * a file.
 */
package com.belsalin.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.taldaro.brc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class FileUtils2 {

    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r", null);
        // A null descriptor returns without writing or creating the file.
        if (pfd != null) {
            try (FileInputStream input = new FileInputStream(pfd.getFileDescriptor());
                 FileOutputStream output = new FileOutputStream(file)) {
                // Streams are closed by try-with-resources and the descriptor in finally, even
                // when the copy throws; the IOException still reaches the caller.
                IOUtils.copy(input, output);
            } finally {
                pfd.close();
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static File createImageFile(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = null;
        try {
            // The timestamp is the prefix, and createTempFile adds a unique suffix, so two calls
            // within one second still get different names. Returns null on IOException.
            image = File.createTempFile(timeStamp, ".jpg", getAlbumDir(context));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private static String getFileExtension(Context context, Uri uri) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));

        // Any extension containing png gives .png; everything else, including an unknown or null
        // type, gives .jpg.
        return (extension != null && extension.toLowerCase().contains("png") ? ".png" : ".jpg");
    }

    @SuppressLint("SimpleDateFormat")
    public static File createImageFileForUri(Context context, Uri uri) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = null;
        try {
            image = File.createTempFile(timeStamp, getFileExtension(context, uri), getAlbumDir(context));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    private static File getAlbumDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), context.getString(R.string.album_name));
        if (!dir.exists()) {
            // mkdir creates only this one level, so the cache directory itself must already exist.
            dir.mkdir();
        }
        return dir;
    }

    public static void scanMediaFile(Activity activity, String imgPath) {
        // A null path sends nothing.
        if (imgPath != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(imgPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
        }
    }
}
