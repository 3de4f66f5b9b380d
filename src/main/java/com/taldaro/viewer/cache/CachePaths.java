/*
 * Builds file paths for page note images, previews and audio recordings. Each path is a BookConfig
 * directory, then a "<userId>_" prefix when UserSession reports a login, then a page- or
 * name-based file name. Login state is read on every call, so one page maps to different files for
 * signed-in and signed-out use. It also resolves a content Uri to a file path through the
 * MediaStore DATA column.
 */
package com.taldaro.viewer.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.taldaro.session.UserSession;
import com.taldaro.viewer.BookConfig;

/**
 * Responsible for resolving cache file locations used by the viewer.
 *
 * <p>Note: methods return string paths under the book's managed-files directory
 * and append a per-user filename fragment when the user is logged in.</p>
 */
public class CachePaths {
  public static final String MP3_EXTENSION = ".mp3";
  public static final String M4A_EXTENSION = ".m4a";

  /**
   * Only the DATA column is projected, so it sits at index 0; null is returned when the query
   * yields no cursor or no rows.
   */
  public static String getPathFromUri(Uri uri, ContentResolver contentResolver) {
    String filePath = null;

    String[] filePathColumn = { MediaStore.Images.Media.DATA };

    Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      int columnIndex = 0;
      filePath = cursor.getString(columnIndex);
    }
    // Closed whenever non-null, including when the cursor had no rows.
    if (cursor != null) {
      cursor.close();
    }

    return filePath;
  }

  /**
   * No separator is inserted, so the directory string is used as given: user "u7" and page 3 give
   * dir + "u7_3.png", or dir + "3.png" when signed out.
   */
  public static String getPageFilePath(Context context, int pageNumber) {
    StringBuilder path = new StringBuilder(BookConfig.getPageNotesDir());
    if (UserSession.isLoggedIn()) {
      path.append(UserSession.getUserId(context)).append("_");
    }
    path.append(pageNumber).append(".png");

    return path.toString();
  }

  public static String getBookPageFilePath(Context context, String managedFilesDir, int pageNumber) {
    StringBuilder path = new StringBuilder(BookConfig.getPageNotesDirFor(managedFilesDir));
    if (UserSession.isLoggedIn()) {
      path.append(UserSession.getUserId(context)).append("_");
    }
    path.append(pageNumber).append(".png");

    return path.toString();
  }

  /**
   * The context is not used, and the result carries no user prefix.
   */
  public static String getBaseDir(Context context) {
    return BookConfig.getPageNotesDir();
  }

  public static String getPreviewPath(Context context, int pageNumber) {
    StringBuilder path = new StringBuilder(BookConfig.getPageNotesDir());
    if (UserSession.isLoggedIn()) {
      path.append(UserSession.getUserId(context)).append("_");
    }
    path.append("preview_").append(pageNumber).append(".png");

    return path.toString();
  }

  /**
   * The name is passed without an extension; ".m4a" is always appended.
   */
  public static String getAudioPathForName(Context context, String audioFileName) {
    StringBuilder path = new StringBuilder(BookConfig.getRecordingDir());
    if (UserSession.isLoggedIn()) {
      path.append(UserSession.getUserId(context)).append("_");
    }
    path.append(audioFileName).append(M4A_EXTENSION);

    return path.toString();
  }

  /**
   * The current wall-clock millis make each recording's name distinct unless two are made in the
   * same millisecond.
   */
  public static String getNewPageAudioPath(Context context, int pageNumber) {
    return getTimedAudioPath(context, pageNumber, System.currentTimeMillis());
  }

  public static String getTimedAudioPath(Context context, int pageNumber, long timestamp) {
    return buildPageAudioPath(context,pageNumber,timestamp,M4A_EXTENSION);


  }

  /**
   * Example: signed out, page 4, timestamp 1000 and ".m4a" give recordingDir + "page_4_1000.m4a".
   */
  public static String buildPageAudioPath(Context context, int pageNumber, long timestamp,
                                          String extension) {
    StringBuilder path = new StringBuilder(BookConfig.getRecordingDir());
    if (UserSession.isLoggedIn()) {
      path.append(UserSession.getUserId(context)).append("_");
    }
    path.append("page_")
        .append(pageNumber)
        .append("_")
        .append(timestamp)
        .append(extension);

    return path.toString();
  }

  /**
   * Same name format as buildPageAudioPath, fixed to ".m4a", under the recording folder of the
   * given managed-files directory.
   */
  public static String getBookPageAudioPath(Context context, String managedFilesDir, int pageNumber, long timestamp) {
    StringBuilder path = new StringBuilder(BookConfig.getRecordingDirFor(managedFilesDir));
    if (UserSession.isLoggedIn()) {
      path.append(UserSession.getUserId(context)).append("_");
    }
    path.append("page_")
        .append(pageNumber)
        .append("_")
        .append(timestamp)
        .append(M4A_EXTENSION);

    return path.toString();
  }
}
