/*
 * Decodes a book's first thumbnail off the main thread, blurs it with radius 25 and sets it on the
 * given ImageView back on the main thread. params[0] is the base directory the fixed thumbnail
 * path is appended to; a null result leaves the view unchanged.
 */
package com.belsalin.recording;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.taldaro.util.ui.BlurUtil;

public class BlurBackgroundTask extends AsyncTask<String, Void, Bitmap> {

    private Context context;
    private ImageView imageView;

    public BlurBackgroundTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String basePath = params[0];

        Bitmap bitmap = BitmapFactory.decodeFile(basePath + "/thumbnail/t_0001.ipf");
        return BlurUtil.blur(context, bitmap, 25);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
