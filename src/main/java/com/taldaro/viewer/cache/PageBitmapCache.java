/*
 * Process-wide LRU cache of page bitmaps keyed by page number, created lazily under double-checked
 * locking. LruCache's default sizeOf counts each entry as 1, so the limit is 100 bitmaps. release
 * evicts everything, drops the instance and requests garbage collection.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class PageBitmapCache extends LruCache<Integer, Bitmap> {
  private static final int CACHE_SIZE = 100;
  private static PageBitmapCache instance = null;

  private PageBitmapCache(int maxSize) {
    super(maxSize);
  }

  public static PageBitmapCache getInstance(Context context) {
    if (instance == null) {
      synchronized (PageBitmapCache.class) {
        if (instance == null) {
          instance = new PageBitmapCache(CACHE_SIZE);
        }
      }
    }
    return instance;
  }

  public static void release() {
    if (instance != null) {
      instance.evictAll();
      instance = null;
    }
    System.gc();
  }
}
