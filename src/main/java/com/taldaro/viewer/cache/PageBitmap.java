package com.taldaro.viewer.cache;

import android.graphics.Bitmap;

/**
 * Container for a single page's decoded bitmap together with its page number.
 *
 * <p>This small DTO holds the page index (pageNumber) and the decoded Bitmap.
 * The page number defaults to -1 to indicate an unset/invalid page.</p>
 */
public class PageBitmap {
  public Bitmap bitmap;
  /**
   * Stays -1 until a caller assigns a page.
   */
  public int pageNumber = -1;
}
