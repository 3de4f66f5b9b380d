/*
 * Helpers for media files: reading audio and video durations, looking up MIME types, turning EXIF
 * orientation into a rotation angle and applying it to a bitmap, sorting paths by extension, and
 * parsing a fixed-width duration string. getMediaDuration, getExifRotation and rotateBitmap log
 * failures and fall back to 0 or the input bitmap. getVideoDuration lets a missing or non-numeric
 * duration surface as an exception.
 */
package com.taldaro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MediaUtils {
  public static final int MIN_MEDIA_SIZE = 44;

  public static long getMediaDuration(String mediaPath) {
    long duration = 0;
    try {
      File mp3File = new File(mediaPath);
      // Files that are missing, or no bigger than MIN_MEDIA_SIZE bytes, are not opened and report
      // 0.
      if (mp3File.exists() && mp3File.length() > MIN_MEDIA_SIZE) {
        MediaPlayer player = new MediaPlayer();
        try {
          player.setDataSource(mediaPath);
          // prepare() is synchronous, so the duration in milliseconds is ready right after it; the
          // finally block releases the player whether or not preparing fails.
          player.prepare();
          duration = player.getDuration();
        } finally {
          player.release();
        }
      }
    } catch (IOException | NullPointerException e) {
      e.printStackTrace();
    }
    return duration;
  }

  public static long getVideoDuration(Context context, String videoPath) {
    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    try {
      metadataRetriever.setDataSource(context, Uri.parse(videoPath));
      // extractMetadata returns a string; a missing duration makes parseInt throw, and that
      // exception propagates after the retriever is released.
      return Integer.parseInt(
          metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    } finally {
      try {
        metadataRetriever.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static String getMimeType(String path) {
    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
    // As a fallback, takes the text after the last dot, but only when that dot is not the first
    // character; the lookup below lowercases it.
    if (TextUtils.isEmpty(extension) && path.lastIndexOf(".") > 0) {
      extension = path.substring(path.lastIndexOf(".") + 1);
    }
    return extension != null
        ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US))
        : null;
  }

  public static int getExifRotation(String filePath) {
    int angle = 0;
    try {
      ExifInterface exif;
      exif = new ExifInterface(filePath);
      final int ori =
          exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
      switch (ori) {
        case ExifInterface.ORIENTATION_ROTATE_90: {
          angle = 90;
          break;
        }
        case ExifInterface.ORIENTATION_ROTATE_180: {
          angle = 180;
          break;
        }
        case ExifInterface.ORIENTATION_ROTATE_270: {
          angle = 270;
          break;
        }
        case ExifInterface.ORIENTATION_UNDEFINED:
        default:
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return angle;
  }

  public static boolean isAudioFile(String path) {
    boolean result = false;
    if (path != null && path.length() > 0) {
      path = path.toLowerCase(Locale.US);
      // Matches the ending of the lowercased path, so "SONG.MP3" counts.
      final String exts[] = new String[]{".mp3", ".ogg", ".wma", ".wav", ".m4a"};
      for (int i = 0, size = exts.length; i < size; i++) {
        if (path.endsWith(exts[i])) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public static boolean isImageFile(String path) {
    boolean result = false;
    if (path != null && path.length() > 0) {
      path = path.toLowerCase(Locale.US);
      final String exts[] = new String[]{".jpg", ".jpeg", ".png", ".gif"};
      for (int i = 0, size = exts.length; i < size; i++) {
        if (path.endsWith(exts[i])) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public static boolean isVideoFile(String path) {
    boolean result = false;
    if (path != null && path.length() > 0) {
      path = path.toLowerCase(Locale.US);
      final String exts[] = new String[]{".mp4", ".avi", ".3gp", ".ogm", ".mkv"};
      for (int i = 0, size = exts.length; i < size; i++) {
        if (path.endsWith(exts[i])) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public static boolean isZipFile(String fileName) {
    // Unlike the other checks, this one is case-sensitive, so "A.ZIP" returns false.
    return (fileName != null) && (fileName.length() > 0) && fileName.endsWith(".zip");
  }

  public static int parseDuration(String duration) {
    // Expects exactly nine characters: two-digit minutes, a separator, two-digit seconds, a
    // separator and three-digit milliseconds. "01:23.456" gives 60000 + 23000 + 456 = 83456; any
    // other length gives 0.
    return duration != null && duration.length() == 9
        ? Integer.parseInt(duration.substring(0, 2)) * 60 * 1000 +
        Integer.parseInt(duration.substring(3, 5)) * 1000 +
        Integer.parseInt(duration.substring(6, 9)) : 0;
  }

  public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
    if (angle != 0 && bitmap != null) {
      Matrix matrix = new Matrix();
      matrix.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
      try {
        Bitmap rotatedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only after the rotated copy exists, so callers must use the
        // returned bitmap, not the one they passed; on OutOfMemoryError the original comes back
        // unrotated and still usable.
        bitmap.recycle();
        bitmap = rotatedBitmap;
      } catch (OutOfMemoryError ex) {
        ex.printStackTrace();
      }
    }
    return bitmap;
  }
}
