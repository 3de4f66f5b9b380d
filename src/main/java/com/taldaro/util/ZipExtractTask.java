/*
 * Extracts a zip archive into a destination directory on a background thread. onPreExecute shows
 * either a progress dialog or a loading tip. doInBackground checks that the archive exists and
 * that free space exceeds its size, empties the destination, then writes each entry while
 * publishing a percentage. On the main thread, onPostExecute closes the dialog, reports the
 * outcome to the listener, removes the destination after a failure and can delete the archive. The
 * success and needsExtraction fields carry the background result to onPostExecute.
 */
package com.taldaro.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taldaro.config.R;
import com.taldaro.device.StorageUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.view.LoadingTipDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractTask extends AsyncTask<Void, Integer, Void> {
  private static final int BUFFER_SIZE = 4 * 1024;
  private static final int PROGRESS_MAX = 100;
  private Context context;
  private String zipPath = null;
  private String destPath = null;
  private boolean deleteZipOnFinish = false;
  private com.taldaro.util.ZipExtractTask.ExtractListener listener;
  private boolean success = false;
  private ProgressDialog progressDialog;
  private boolean useProgressDialog = false;
  private boolean needsExtraction = false;
  private LoadingTipDialog dialog;

  public ZipExtractTask(Context context, String zipPath, String destPath,
                        boolean deleteZipOnFinish, com.taldaro.util.ZipExtractTask.ExtractListener listener) {
    this.context = context;
    this.zipPath = zipPath;
    this.destPath = destPath;
    this.deleteZipOnFinish = deleteZipOnFinish;
    this.listener = listener;
  }

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  /**
   * Checks that the zip file exists and that there is more free space than its size.
   *
   * @return true if needs extraction, false otherwise.
   */
  private boolean needsExtraction() {
    File zipFile = new File(zipPath);
    boolean result = zipFile.exists();
    if (result) {
      long remains = StorageUtils.getDataFreeSpace();
      // Compares against the compressed archive size and requires strictly more free space.
      result = remains > zipFile.length();
    }
    return result;
  }

  private void makeDirs(String path) {
    File f = new File(path);
    f.mkdirs();
  }

  private static boolean isInsideDirectory(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Appending the separator stops a sibling such as "dest2" from passing as inside "dest";
    // canonical paths resolve "..", so an entry named "../x" falls outside.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }

  /**
   * A copy error is logged here and passed on, so the extraction stops and reports failure.
   */
  private void extractEntry(String entryPath, ZipFile zipFile, ZipEntry entry) throws IOException {
    BufferedInputStream is = null;
    BufferedOutputStream os = null;
    try {
      File newFile = new File(entryPath);
      // Creates missing parent folders, since an archive may list a file before, or without, its
      // directory entry.
      newFile.getParentFile().mkdirs();
      is = new BufferedInputStream(zipFile.getInputStream(entry));
      os = new BufferedOutputStream(new FileOutputStream(newFile));
      byte[] bytes = new byte[BUFFER_SIZE];
      int count;
      // Copies in 4 KB chunks until read returns -1 at the end of the entry.
      while ((count = is.read(bytes)) != -1) {
        os.write(bytes, 0, count);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      if (os != null) {
        os.flush();
      }
      if (os != null) {
        os.close();
      }
      if (is != null) {
        is.close();
      }
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    needsExtraction = needsExtraction();
    if (needsExtraction) {
      // The destination is emptied first, so files from an earlier extraction never mix with this
      // one.
      DirectoryUtils.clearDirectory(destPath);
      try (ZipFile zipFile = new ZipFile(zipPath)) {
        Enumeration entries = zipFile.entries();
        int entryCount = zipFile.size();
        int index = 0;

        while (entries != null && entries.hasMoreElements()) {
          ZipEntry entry = (ZipEntry) entries.nextElement();
          String entryPath = destPath + File.separator + entry.getName();
          // One entry that escapes the destination aborts the whole extraction, leaving success
          // false.
          if (!isInsideDirectory(new File(destPath), new File(entryPath))) {
            throw new IOException("Entry is outside of the target directory: " + entry.getName());
          }

          if (entry.isDirectory()) {
            makeDirs(entryPath);
          } else {
            extractEntry(entryPath, zipFile, entry);
          }

          // Integer arithmetic happens before the float conversion: with 3 entries, progress reads
          // 33, 66, 100. The loop runs only when entries exist, so entryCount is never 0 here.
          float progress = 100 * (index + 1) / entryCount;
          publishProgress((int) progress);
          index++;
        }

        // Reached only when every entry was written without an IOException.
        success = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void dummy) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (dialog != null) {
      dialog.dismiss();
    }

    if (listener != null) {
      // The listener runs before the cleanup below, so after a failure it is handed a path that is
      // about to be deleted.
      listener.onFinished(success, destPath);
    }

    if (!success) {
      DirectoryUtils.deleteDirectory(destPath);
    }

    if (deleteZipOnFinish) {
      DirectoryUtils.deleteFile(zipPath);
    }

    // The failure toast appears only when extraction was never attempted, because the archive was
    // missing or space ran short; failures during extraction reach the caller through the listener
    // alone.
    if (!needsExtraction) {
      Toast.makeText(context, R.string.unzip_failed, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onProgressUpdate(Integer... progresses) {
    if (useProgressDialog && progressDialog != null && progresses != null && progresses.length > 0) {
      progressDialog.setProgress(progresses[0]);
    }
  }

  @Override
  protected void onPreExecute() {
    if (useProgressDialog) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setTitle(R.string.unzip_progress_title);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setCancelable(false);
      progressDialog.show();
    } else {
      dialog = new LoadingTipDialog(context, R.string.unzip_loading);
      dialog.show();
    }
  }

  public interface ExtractListener {
    void onFinished(boolean success, String destPath);
  }
}
