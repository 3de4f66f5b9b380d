/*
 * Static geometry that maps between the book's own page coordinates and the on-screen page view.
 * setViewSize records the book's native size. getPageRect and computeTopOffset fit that size into
 * a view for the current orientation and page step. setPageLayout stores the placed page's size,
 * offsets and a scale factor, which the offset and scale helpers then use. Until setPageLayout
 * runs, scale is 0, so every scaled value is 0.
 */
package com.taldaro.viewer;

import android.content.Context;
import android.graphics.Rect;

import com.taldaro.viewer.cache.PageCache;

public class PageLayout {

  public static final int LAYOUT_NONE = 0;
  public static final int LAYOUT_SINGLE = 1;
  public static final int LAYOUT_DOUBLE = 2;
  public static final int LAYOUT_FIT = 3;

  public static int pageWidth = 0;
  public static int pageHeight = 0;
  public static int bookWidth = 0;
  public static int bookHeight = 0;

  public static int scaleIntToPixels(int pixels) {
    // Multiplies by the scale set in setPageLayout and truncates toward zero: bookWidth 600 on a
    // 300-pixel page gives scale 2, so 10 becomes 20.
    return (int) (pixels * scale);
  }

  public static int scaleFloatToPixels(float pixels) {
    return (int) (pixels * scale);
  }

  public static int scaleFloatToPixelsAlt(float pixels) {
    return (int) (pixels * scale);
  }

  public static int scaleIntToPixelsAlt(int pixels) {
    return (int) (pixels * scale);
  }

  private static Rect computeLandscapeRect(Rect rect, int viewWidth, int viewHeight) {
    final Rect bookRect = new Rect(0, 0, bookWidth, bookHeight);
    int fullWidth = bookRect.width() * viewHeight / bookRect.height();

    // If two pages at full height would overflow the view, each page is fitted to half the width
    // instead: a 600x800 book in a 1000x800 view gives fullWidth 600 > 500, so a 500x666 page.
    if (fullWidth > viewWidth / 2) {
      int offset = Math.max(0, (viewHeight - rect.height()) / 2);
      int width = viewWidth / 2;
      int height = (bookRect.height() * width) / bookRect.width();
      return new Rect(0, offset, width, height + offset);
    }
    // Otherwise both pages fit at full height and the pair is centered: in a 1600x800 view the
    // left page spans 200 to 800.
    int offset = Math.max(0, (viewWidth - fullWidth * 2) / 2);
    return new Rect(offset, 0, fullWidth + offset, viewHeight);
  }

  private static Rect computeRectForMode(Rect rect, int viewWidth, int viewHeight) {
    if (BookConfig.orientation == 2) {
      if (viewWidth >= rect.width()) {
        int offset = Math.max(0, (viewWidth - rect.width()) / 2);
        return new Rect(offset, 0, rect.width() + offset, viewHeight);
      }
      int offset = Math.max(0, (viewHeight - rect.height()) / 2);
      return new Rect(0, offset, viewWidth, rect.height() + offset);
    } else {
      return new Rect(0, 0, viewWidth, rect.height());
    }
  }

  public static int computeTopOffset(int width, int height) {
    // Divides by bookWidth and bookHeight, so setViewSize must first set non-zero sizes; a 600x800
    // book in a 600x1000 view fits to height 800, which gives an offset of 100.
    final Rect bookRect = new Rect(0, 0, (height * bookWidth) / bookHeight, (width * bookHeight) / bookWidth);
    if (bookRect.height() < height) {
      return (height - bookRect.height()) / 2;
    } else {
      return 0;
    }
  }

  public static int addPadding(Context context, int pageNumber, int offset) {
    PageCache cache = PageCache.getInstance(context);
    // With one page per view, offsetY is always added; with two, only the page equal to
    // getAlignedCurrent gets it; any other step returns 0, not the offset.
    boolean isLeft = cache.getAlignedCurrent() == pageNumber;
    switch (cache.getPageStep()) {
      case 1:
        return offset + offsetY;
      case 2:
        return offset + (!isLeft ? 0 : offsetY);
      default:
        return 0;
    }
  }

  public static int addOffset(int offset) {
    return offset + offsetX;
  }

  public static int subtractPadding(Context context, int pageNumber, float offset) {
    return subtractPaddingFor(context, pageNumber, (int) offset);
  }

  public static int subtractPaddingFor(Context context, int pageNumber, int offset) {
    PageCache cache = PageCache.getInstance(context);
    boolean isLeft = cache.getAlignedCurrent() == pageNumber;
    switch (cache.getPageStep()) {
      case 1:
        return offset - offsetY;
      case 2:
        return offset - (!isLeft ? 0 : offsetY);
      default:
        return 0;
    }
  }

  public static int removeOffsetFloat(float offset) {
    return removeOffset((int) offset);
  }

  public static int removeOffset(int offset) {
    return offset - offsetX;
  }

  public static Rect getPageRect(int orientation, int pageStep, int viewWidth, int viewHeight) {
    // Not a real rectangle: its width is the page width fitted to the view height, and its height
    // is the page height fitted to the view width; each helper picks the one it needs.
    final Rect bookRect = new Rect(0, 0, (viewHeight * bookWidth) / bookHeight, (viewWidth * bookHeight) / bookWidth);
    if (orientation == 1) {
      return computeCenteredRect(bookRect, viewWidth, viewHeight);
    }
    switch (pageStep) {
      case 1:
        return computeRectForMode(bookRect, viewWidth, viewHeight);
      case 2:
        return computeLandscapeRect(bookRect, viewWidth, viewHeight);
      default:
        return new Rect(0, 0, viewWidth, bookRect.height());
    }
  }

  private static Rect computeCenteredRect(Rect rect, int viewWidth, int viewHeight) {
    int topOffset = Math.max(0, (viewHeight - rect.height()) / 2);
    int leftOffset = Math.max(0, (viewWidth - rect.width()) / 2);
    return new Rect(leftOffset, topOffset, Math.min(rect.width(), viewWidth) + leftOffset, topOffset + rect.height());
  }

  public static void setViewSize(int width, int height) {
    // Height over width of the book page, e.g. 800/600 gives about 1.33.
    aspectRatio = ((float) height) / ((float) width);
    bookWidth = width;
    bookHeight = height;
  }

  public static void setPageLayout(int pageStep, int width, int height, int left, int top, int pageCount) {
    // With a positive top offset, the scale comes from the heights; otherwise it comes from the
    // widths.
    if (top > 0) {
      scale = (float) bookHeight / (float) height;
    } else {
      scale = (float) bookWidth / (float) width;
    }
    pageWidth = width;
    pageHeight = height;

    offsetX = left;
    offsetY = top;

    // With two pages per view, offsetX becomes half the horizontal slack when the page is taller
    // than the book's height in view pixels, and offsetY is raised when width is below half of
    // pageCount.
    if (pageStep == 2) {
      if (pageHeight > (bookHeight / scale)) {
        offsetX = (int) ((pageHeight - (bookHeight / scale)) / 2);
      }
      if (width < pageCount / 2) {
        offsetY = Math.max(0, (pageCount / 2) - width);
      }
    }
  }

  public static int offsetX = 0;
  public static int offsetY = 0;
  public static float scale;
  public static float aspectRatio;

  public static int viewWidth = 0;
  public static int viewHeight = 0;

  public static void setViewBounds(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }
}
