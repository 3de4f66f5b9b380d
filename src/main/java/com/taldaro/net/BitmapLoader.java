/*
 * Downloads one image off the main thread and hands the result back on it. doInBackground opens
 * the first URL parameter and decodes its stream into a Bitmap. onPostExecute then turns that
 * result into a success flag plus the bitmap and passes both to the optional listener.
 */
package com.taldaro.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {

    public interface BitmapLoadListener {
        void onBitmapLoaded(boolean success, Bitmap bitmap);
    }

    private BitmapLoadListener listener;

    public BitmapLoader(BitmapLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Stays null if opening or decoding fails, and onPostExecute reports that as not loaded.
        Bitmap image = null;
        try {
            URL uri = new URL(params[0]);
            URLConnection connection = uri.openConnection();
            InputStream streamToDownload = connection.getInputStream();
            image = BitmapFactory.decodeStream(streamToDownload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result (I/O error or undecodable data) or a recycled bitmap counts as failure,
        // but the bitmap is still passed through unchanged.
        boolean isLoaded = bitmap != null && !bitmap.isRecycled();
        if (listener != null) {
            listener.onBitmapLoaded(isLoaded, bitmap);
        }
    }
}
