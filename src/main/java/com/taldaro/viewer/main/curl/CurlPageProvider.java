/*
 * Adapts the book for the curl view: the page count comes from BookConfig, and each zero-based
 * page's preview bitmap comes from the PageCache singleton, looked up on every call.
 */
package com.taldaro.viewer.main.curl;

import android.content.Context;
import android.graphics.Bitmap;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.PageCache;

/**
 * Supplies the pages a CurlView turns: their count and a preview bitmap of each, from PageCache.
 * The full page bitmap arrives later through CurlView.setPageBitmap.
 */
public class CurlPageProvider {
    private Context context;

    public CurlPageProvider(Context context) {
        this.context = context;
    }

    public int getPageCount() {
        return BookConfig.getMaxPage();
    }

    public Bitmap getPageBitmap(int index) {
        return PageCache.getInstance(context).loadPageBitmap(index);
    }
}
