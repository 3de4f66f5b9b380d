/*
 * Process-wide static state for the open book: its folder, metadata parsed from the book's content
 * index, pronunciation flags, orientation, page limit and single or double page mode. openBook is
 * the entry point. When the id or folder changes, it resets the image caches, loads the page and
 * search indexes, and then parses the metadata and the quiz config. Other viewer classes read the
 * public fields and getters directly, and AbsBookActivity sets isBlindMode and the page limit from
 * its launch intent.
 */
package com.taldaro.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.cache.SearchIndex;
import com.taldaro.viewer.quiz.util.QuizViewUtils;

import java.io.File;

import lib.xmlparser.LObject;

@SuppressLint("SdCardPath")
public class BookConfig {

  public static final int PAGE_MODE_SINGLE = 1000;
  public static final int PAGE_MODE_DOUBLE = 1001;

  /** Whether the focus screen offers drawing. */
  public static final boolean drawEnabled = true;
  /** Whether exercise markers are added on the book pages. */
  public static final boolean showExerciseLinks = false;

  public static String baseDir = "";

  public static String bookDir;
  public static boolean isLeftToRight = true;

  public static String targetType;
  public static String introAudio;
  public static String bookTitle;
  public static String bookAuthor;
  public static String bookId;
  public static String bookVersion;
  public static int beginningPage;
  public static int totalPages;
  public static int orientation;
  public static String bgmAudio;
  public static String defaultPronunciation = "US";
  public static boolean isGbPronunciation = true;
  public static boolean isEnglishPronunciation = true;

  public static boolean isBlindMode;

  public static String bookIntroText;
  public static String bookSubtitle;
  public static String bookLabel;
  public static boolean flagU;
  public static boolean flagV;
  public static boolean flagW;
  /**
   * -1 means no limit; otherwise it holds the launch limit plus one (see setPageLimit).
   */
  public static int pageLimit = -1;
  private static int pageMode = PAGE_MODE_SINGLE;
  private static boolean isOriginalMode;
  private static boolean isEduMode;

  // 0: unspecified, 1: portrait, 2: landscape
  private static int parseOrientation(LObject xml) {
    int orientation = 0;
    // Matched case-insensitively; a missing or unrecognised value leaves 0, which applyOrientation
    // ignores.
    String value = xml.getValue("orientation");
    if (value != null) {
      if ("landscape".equalsIgnoreCase(value)) {
        orientation = 2;
      } else if ("portrait".equalsIgnoreCase(value)) {
        orientation = 1;
      }
    }
    return orientation;
  }

  public static String getPageNotesDir() {
    return bookDir + File.separator + "pagenotes" + File.separator;
  }

  /**
   * Same layout as getPageNotesDir, but for a given folder instead of the open book's folder.
   */
  public static String getPageNotesDirFor(String bookDir) {
    return bookDir + File.separator + "pagenotes" + File.separator;
  }

  public static String getPhotoNotesDir() {
    return bookDir + File.separator + "photonotes" + File.separator;
  }

  public static String getRecordingDir() {
    return bookDir + File.separator + "recording" + File.separator;
  }

  public static String getRecordingDirFor(String bookDir) {
    return bookDir + File.separator + "recording" + File.separator;
  }

  public static void openBook(Context context, String dir, String bookId) {
    // Reloads only when the book id or folder differs from the cached pair; the cached id is the
    // one loadBookInfo last parsed from the metadata.
    if (BookConfig.bookId == null ||
      !BookConfig.bookId.equals(bookId) ||
      BookConfig.bookDir == null ||
      !BookConfig.bookDir.equals(dir)) {
      setBookDir(dir);
      PageImages.resetRootPath();
      PageImages.resetThumbnailNames(context);
      PageImages.resetImageNames();
      PageImages.initDecodeOptions(context);
      BookPageIndex.loadBook(context, bookId);
      SearchIndex.loadSearchIndex(bookId);
      // Runs after BookPageIndex.loadBook; loadBookInfo reads BookPageIndex.getContentRoot() and
      // overwrites bookId with the metadata's bid value.
      loadBookInfo(context);
      QuizViewUtils.loadConfig(context);
    }
  }

  public static boolean isSinglePageMode() {
    return pageMode == PAGE_MODE_SINGLE;
  }

  public static boolean isEduBook() {
    return isEduMode;
  }

  public static boolean isOriginalBook() {
    return isOriginalMode;
  }

  public static boolean isDoublePageMode() {
    return pageMode == PAGE_MODE_DOUBLE;
  }

  public static int getMaxPage() {
    // Total pages capped by the limit: totalPages 30 with a launch max_page of 10 gives pageLimit
    // 11 and a result of 11; with no limit the result is 30.
    int page = totalPages;
    if (pageLimit != -1) {
      page = Math.min(pageLimit, page);
    }
    return page;
  }

  private static void setBookDir(String dir) {
    bookDir = dir;
  }

  private static void loadBookInfo(Context context) {
    LObject xml = BookPageIndex.getContentRoot().getChildObject("spindlebook");
    String strStartPage = xml.getValue("beginningPageNum");
    String firstPageDirection = xml.getValue("firstPagePosition");
    String strTalkBookMode = xml.getValue("pronunciation");
    targetType = xml.getValue("target");
    bookId = xml.getChildObject("bid").value;
    // totalPage, width and height are parsed without a fallback, so a missing or non-numeric value
    // throws NumberFormatException; only the beginning page falls back to 1.
    totalPages = Integer.parseInt(xml.getValue("totalPage"));
    orientation = parseOrientation(xml);
    bookTitle = xml.getChildObject("title").value;
    bookAuthor = xml.getChildObject("author") != null ? xml.getChildObject("author").value : null;
    // Only the exact value right makes the book right-to-left; any other value, or no value, gives
    // left-to-right.
    isLeftToRight = !"right".equals(firstPageDirection);
    introAudio = xml.getValue("introAudio");
    bgmAudio = xml.getValue("bgmAudio");
    defaultPronunciation = xml.getValue("defaultPronunciation");

    try {
      beginningPage = TextUtils.isEmpty(strStartPage) ? 1 : Integer.parseInt(strStartPage);
    } catch (NumberFormatException e) {
      beginningPage = 1;
    }

    // Both flags are cleared before they are set, so the type of a previously opened book does not
    // carry over.
    isOriginalMode = false;
    isEduMode = false;

    if ("original".equals(targetType)) {
      isOriginalMode = true;
    }
    if ("edu".equals(targetType)) {
      isEduMode = true;
    }

    // Certain package names force edu mode whatever the book's target.
    if (context.getPackageName().contains("eplis")||context.getPackageName().contains("oxford")) {
      isEduMode = true;
    }

    applyPronunciation(strTalkBookMode);

    // Passes the book's own page size to PageLayout, which also derives the aspect ratio from it.
    PageLayout.setViewSize(Integer.parseInt(xml.getValue("width")), Integer.parseInt(xml.getValue("height")));
  }

  public static void applyOrientation(Activity activity) {
    switch (orientation) {
      case 2:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case 1:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      // Orientation 0 leaves the activity's requested orientation unchanged.
      default:
    }
  }

  public static void setPageLimit(int pageLimit) {
    BookConfig.pageLimit = pageLimit + 1;
  }

  public static void setPageMode(int mode) {
    pageMode = mode;
  }

  private static void applyPronunciation(String strTalkBookMode) {
    // en turns on English only and gb turns on GB only; null or any other value turns on both.
    if (strTalkBookMode == null) {
      isEnglishPronunciation = true;
      isGbPronunciation = true;
    } else if ("en".equalsIgnoreCase(strTalkBookMode)) {
      isEnglishPronunciation = true;
      isGbPronunciation = false;
    } else if ("gb".equalsIgnoreCase(strTalkBookMode)) {
      isEnglishPronunciation = false;
      isGbPronunciation = true;
    } else {
      isEnglishPronunciation = true;
      isGbPronunciation = true;
    }
  }
}
