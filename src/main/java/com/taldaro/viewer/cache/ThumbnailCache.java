/*
 * Process-wide LRU cache of thumbnails keyed by page number, capped at 10 entries because the
 * default sizeOf counts each as one. release here is an instance method, but it clears the shared
 * static instance.
 */
package com.taldaro.viewer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ThumbnailCache extends LruCache<Integer, Bitmap> {
  private static final int CACHE_SIZE = 10;
  private static ThumbnailCache instance = null;

  private ThumbnailCache(int maxSize) {
    super(maxSize);
  }

  public static ThumbnailCache getInstance(Context context) {
    if (instance == null) {
      synchronized (ThumbnailCache.class) {
        if (instance == null) {
          instance = new ThumbnailCache(CACHE_SIZE);
        }
      }
    }

    return instance;
  }
  public void release() {
    if (instance != null) {
      instance.evictAll();
      instance = null;
    }
    System.gc();
  }
}
