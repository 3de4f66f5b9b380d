/*
 * Downloads and installs a list of game assets on a background thread, optionally behind a
 * progress dialog. doInBackground processes entries and publishes a running count. Both
 * onPostExecute and onCancelled dismiss the dialog and post a Toggled event carrying the
 * finishOnComplete flag.
 */
package com.taldaro.download;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.database.GameAssetDao;
import com.taldaro.asset.GameAsset;
import com.taldaro.event.EventBus;
import com.taldaro.event.ListEvents;
import com.taldaro.tracking.Reporter;
import com.taldaro.view.ProgressCountDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles entries one at a time: download, unpack into id_tmp, then move into place. Successful
 * entries are removed, so the caller's list ends up holding only the failures and, after a
 * cancel, the entries not reached.
 */
public class DownloadTask extends AsyncTask<Object, Integer, Void> {

  private boolean failed;
  private boolean showProgress;
  private ProgressCountDialog dialog;
  private ArrayList<GameAsset> items;
  /**
   * Held weakly; once the context has been collected, each remaining downloaded entry counts as
   * failed.
   */
  private WeakReference<Context> contextRef;

  public DownloadTask(Context context, ArrayList<GameAsset> items, String msg,
                      boolean cancellable, boolean finishOnComplete) {
    this.items = items;
    this.contextRef = new WeakReference<>(context);
    this.showProgress = cancellable;
    this.failed = finishOnComplete;
    // The dialog exists only when cancellable is true, and its total is the list length at
    // construction.
    if (cancellable) dialog = new ProgressCountDialog(context, msg, items.size());
  }

  @Override
  protected void onPreExecute() {
    if (showProgress) dialog.show();
  }

  private Exception createException(boolean success, GameAsset item) {
    return new DownloadException(item.id, item.version, success, item.type);
  }

  @Override
  protected Void doInBackground(Object... params) {
    boolean downloaded = false; boolean verified = false;
    String dir, file, tmp; GameAssetDao manager;
    Context context; int count = 0;
    Iterator<GameAsset> iterator = items.iterator();
    // Cancellation is checked only before each entry, so the entry in progress is finished first.
    while (iterator.hasNext() && !isCancelled()) {
      GameAsset item = iterator.next();
      dir = ensureDir(item.type);
      file = dir + "/" + item.id + ".zip";
      tmp = dir + "/" + item.id + "_tmp";
      downloaded = Downloader.downloadToFile(item.extra, file);
      if (downloaded && (context = contextRef.get()) != null) {
        verified = DownloadUtils.verifyDownload(context, tmp, file);
        if (verified) {
          // The old folder is removed before id_tmp is renamed into its place.
          DirectoryUtils.delete(dir + "/" + item.id);
          DownloadUtils.moveFile(tmp, dir + "/" + item.id);
          String deps = "";
          // Dependencies are saved only for content entries; every other entry saves an empty
          // string.
          if (item.type.equals(DownloadUtils.CONTENT_TYPE) && item.dependencies != null) deps = item.dependencies;
          manager = GameAssetDao.getInstance(context);
          manager.saveAsset(item.type, item.id, item.version, deps);
          iterator.remove();
        }
      } else {
        verified = false;
      }
      // The exception's success flag is the download result, so true means the download worked but
      // unpacking failed or the context was gone.
      if (!downloaded || !verified) Reporter.reportError(createException(downloaded, item));
      // Every processed entry counts, whether it failed or not.
      publishProgress(++count);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    Dialog shown = dialog;
    if (shown != null && shown.isShowing()) dialog.dismiss();
    EventBus.post(new ListEvents.Toggled(failed));
  }

  @Override
  protected void onCancelled(Void result) {
    // A cancelled run therefore also dismisses the dialog and posts the same event.
    onPostExecute(result);
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    if (dialog != null) dialog.setProgress(progress[0]);
  }

  public void cancelIfRunning() {
    if (getStatus() == Status.RUNNING) cancel(true);
  }

  private static String ensureDir(String type) {
    String dir = DownloadUtils.getGameDir(type);
    File file = new File(dir);
    if (!file.exists()) file.mkdirs();
    return dir;
  }

}
