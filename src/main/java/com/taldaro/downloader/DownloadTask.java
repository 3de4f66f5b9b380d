/*
 * Downloads one DownloadItem's queued files in order into its book directory, resuming each from
 * the offset of the local file, then may unpack the main archive. DownloadExecutor drives the
 * lifecycle. The constructor marks WAITING. startTask, called from beforeExecute, creates
 * directories, takes locks, builds the notification, starts the progress ticker and marks
 * DOWNLOADING. run leaves the final status in item.status without notifying, and finishTask,
 * called from afterExecute, releases the locks and publishes that status. stopTask sets STOPPED,
 * which the copy loop, the retry loop and downloadQueue all check.
 */
package com.taldaro.downloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.taldaro.StoragePaths;
import com.taldaro.device.StorageUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.common.io.PathUtils;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.download.DownloadUtils;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.config.R;
import com.taldaro.util.crypto.PortfolioFileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Queue;

import org.apache.commons.io.IOUtils;

public class DownloadTask implements Runnable {

    /**
     * Progress is counted in tenths of a percent, from 0 to 1000.
     */
    public static final int PROGRESS_MAX = 1000;
    public static final int PROGRESS_MIN = 0;

    private static final int CONNECT_TIMEOUT_MS = 120000; // two minutes
    private static final int BUFFER_SIZE = 8192;
    private static final int MAX_RETRIES = 3;
    private static final int MSG_SHOW_PROGRESS = 0;
    private static final int MSG_SHOW_TOAST = 1;

    private Context context;
    private DownloadItem item;
    private DownloadLocks wakeLocks;
    private DownloadDao database;
    private NotificationCompat.Builder notificationBuilder;

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {

        private static final int PROGRESS_INTERVAL_MS = 3000;

        private long lastUpdateMillis = 0; //timestamp for lastUpdate event sent to database

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS: {
                    // The ticker reposts itself every 480 ms only while DOWNLOADING and below
                    // 1000; once either test fails no message is posted and the loop ends.
                    if (item.status == DownloadStatus.STATUS_DOWNLOADING && progressPercent() < PROGRESS_MAX) {
                        int progress = progressPercent();

                        long time = System.currentTimeMillis();
                        // Notification and database writes are throttled to once per 3000 ms,
                        // while the event bus gets every tick.
                        if (time - lastUpdateMillis > PROGRESS_INTERVAL_MS) {
                            // progress / 10 is integer division, so 537 tenths shows as "53%".
                            DownloadNotifications.updateProgressNotification(context, item.bookIdHash, notificationBuilder, progress / 10, progress);
                            lastUpdateMillis = System.currentTimeMillis();
                            database.setDownloaded(item.bookId, item.downloaded);
                        }

                        EventBus.post(new Events.Updates.Download(item.bookId, item.downloaded, progress));
                        sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 480);
                    }
                    break;
                }
                case MSG_SHOW_TOAST:
                    Toast.makeText(context, msg.arg1, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    public DownloadTask(Context context, DownloadItem item) {
        this.context = context;
        this.item = item;
        database = DownloadDao.getInstance(context);
        wakeLocks = new DownloadLocks();
        // WAITING is stored and posted before the task reaches the executor.
        setState(DownloadStatus.STATUS_WAITING);
    }

    /**
     * Makes up to four attempts: retries is compared before it is incremented, so the break
     * happens at 3, after three failed retries. Each attempt resolves the URL again and asks for
     * bytes from start onward.
     */
    private boolean openAndDownload(String url, RandomAccessFile out, long start) throws IOException {

        boolean success = false;

        int retries = 0;
        while (true) {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(DownloadFiles.resolveUrl(context, url)).openConnection();
            urlConnection.setRequestProperty("Range", "bytes=" + start + "-");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.connect();

            int result = urlConnection.getResponseCode();

            // Both 206, the requested range, and 200 are taken as a body to copy.
            if (result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_PARTIAL) {
                // A content length of 0 counts as success without reading the body. An unknown
                // length (-1) reads the body until the stream ends.
                if (urlConnection.getContentLength() != 0) {
                    success = copyStream(urlConnection.getInputStream(), out);
                } else {
                    // empty resources files, no need to copy stream but just set success
                    success = true;
                }
            } else if (result == 416) {
                // range not satisfiable, check if the file is intact (if the file size is ok, set to success)
                if (isFileComplete(url, start)) {
                    // A 416 response counts as success only when remoteLength reports a length equal
                    // to the bytes already on disk.
                    success = true;
                }
            }

            // stop on success, after MAX_RETRIES retries or when the user stopped the task
            if (success || retries++ >= MAX_RETRIES || isStopped()) {
                break;
            }
        }

        // out is closed here, so the caller must not use it afterwards.
        IOUtils.closeQuietly(out);
        return success;
    }

    /**
     * element() only peeks, so a file stays at the head until onFileFinished removes it. A failure
     * sets FAILED, which makes isActive false and ends the loop, and a stop does the same.
     */
    private void downloadQueue() {
        String baseDir = StoragePaths.getBaseDir(item.storage);
        while (item.fileList != null && item.fileList.size() > 0 && isActive()) {
            String file = item.fileList.element();
            String fileName = PathUtils.getFileName(file);
            String destPath = baseDir + item.bookId + File.separator + fileName;
            try {
                // Mode "rw" keeps an existing partial file instead of truncating it.
                RandomAccessFile out = new RandomAccessFile(destPath, "rw");
                long start = PortfolioFileUtil.seekPastHeader(out, out.length(),  false);
                boolean fileComplete = openAndDownload(file, out, start);
                onFileFinished(fileComplete, file, destPath);
            } catch (IOException ex) {
                setState(DownloadStatus.STATUS_FAILED);

                //Check storage, notify user if remaining storage is less than twice the total size
                if (StorageUtils.getDataFreeSpace() < item.totalSize * 2) {
                    Message.obtain(progressHandler, MSG_SHOW_TOAST, R.string.ERROR_LOW_STORAGE, 0)
                            .sendToTarget();
                }
            }
        }
    }

    private int progressPercent() {
        // Example: 250 of 1000 bytes gives 250. A totalSize of 0 gives 0 rather than dividing, and
        // overshoot is capped at 1000.
        return item.totalSize > 0 ? Math.min(PROGRESS_MAX, (int) (item.downloaded * PROGRESS_MAX / item.totalSize)) : 0;
    }

    private boolean isFileComplete(String file, long start) {
        long size = DownloadUtils.remoteLength(file);
        // A 416 answer is accepted only if the remote length equals the local offset.
        return size == start;
    }

    private boolean isStopped() {
        return item.status == DownloadStatus.STATUS_STOPPED;
    }

    private boolean isQueueEmpty() {
        return item.fileList == null || item.fileList.size() == 0;
    }

    private boolean hasProgress() {
        return item.downloaded > 0;
    }

    private boolean isActive() {
        return item.status == DownloadStatus.STATUS_DOWNLOADING || item.status == DownloadStatus.STATUS_UNPACKING;
    }

    /**
     * On success the head file is removed from the queue. A failure that is not a user stop marks
     * FAILED. Either way the remaining list and the byte count are saved, so a later run resumes
     * with the unfinished files.
     */
    private void onFileFinished(boolean fileComplete, String file, String destPath) {
        //Unpack it
        if (fileComplete) {
            //Check for unpacking
            if (file.endsWith(".zip") && !file.equals(item.xml)) {
                // The main archive, item.xml, is skipped here because run unpacks it after the
                // whole queue.
                DownloadFiles.extractArchive(context, item, file);
            }

            // game:// files are handed to DownloadUtils together with their local path
            if (file.startsWith("game://")) {
                DownloadUtils.downloadFile(context, file, destPath);
            }

            //Finished
            item.fileList.remove();
        } else if (!isStopped()) {
            setState(DownloadStatus.STATUS_FAILED);
        }

        // Saves the remaining files and the downloaded size.
        database.saveFileList(item.bookId, item.fileList, item.downloaded);
    }

    /**
     * Stores the status in the item and the database, then notifies and posts by case; a status
     * with no case, such as REQUESTED, is only stored. The DOWNLOADING case needs
     * notificationBuilder, which startTask builds first.
     */
    private void setState(int status) {
        item.status = status;
        database.setStatus(item.bookId, status);

        switch (status) {
            case DownloadStatus.STATUS_WAITING:
                EventBus.post(new Events.Updates.Update(item.bookId, item.status));
                break;
            case DownloadStatus.STATUS_DOWNLOADING:
                DownloadNotifications.showNotification(context, item.bookIdHash, notificationBuilder);
                EventBus.post(new Events.Updates.Update(item.bookId, DownloadStatus.STATUS_DOWNLOADING));
                break;
            case DownloadStatus.STATUS_COMPLETE:
                DownloadNotifications.showCompleteNotification(context, item.bookIdHash, item.type, item.bookId, notificationBuilder);
                EventBus.post(new Events.Updates.Update(item.bookId, item.status));
                break;
            case DownloadStatus.STATUS_STOPPED:
            case DownloadStatus.STATUS_FAILED:
                DownloadNotifications.showErrorNotification(context, item.bookIdHash, item.status, notificationBuilder, progressPercent());
                EventBus.post(new Events.Updates.Update(item.bookId, item.status));
                break;
            case DownloadStatus.STATUS_UNPACKING:
                DownloadNotifications.showIndeterminateNotification(context, item.bookIdHash, item.status, notificationBuilder);
                EventBus.post(new Events.Updates.Update(item.bookId, item.status));
                break;
        }
    }

    /**
     * Returns true only when the stream reached its end; a stop breaks with n still positive and
     * returns false. Bytes are added to item.downloaded, which the ticker reads.
     */
    private boolean copyStream(InputStream in, RandomAccessFile out) throws IOException {

        byte[] byteChunk = new byte[BUFFER_SIZE];

        InputStream inStream = new BufferedInputStream(in);
        int n;
        while ((n = inStream.read(byteChunk)) != -1) {
            // The check comes after a read and before the write, so the chunk just read is
            // dropped.
            if (isStopped()) {
                break;
            }
            out.write(byteChunk, 0, n);
            item.downloaded += n;
        }
        IOUtils.closeQuietly(inStream);

        return n == -1;
    }

    public void finishTask() {
        wakeLocks.releaseWakeLock();
        wakeLocks.releaseWifiLock();
        progressHandler.removeMessages(MSG_SHOW_PROGRESS);
        // Republishes whatever status run left, so COMPLETE shows the completion notification
        // here.
        setState(item.status);

        //Reset notification
        if (!hasProgress()) {
            // With nothing downloaded, the notification just shown by setState is removed.
            DownloadNotifications.cancelNotification(context, item.bookIdHash);
        }
    }

    public void startTask() {
        String baseDir = StoragePaths.getBaseDir(item.storage);
        DirectoryUtils.createDirectory(baseDir);
        DirectoryUtils.createDirectory(baseDir + item.bookId + File.separator);
        wakeLocks.acquireWakeLock(context);
        wakeLocks.acquireWifiLock(context);
        notificationBuilder = DownloadNotifications.createProgressBuilder(context, item.title, DownloadStatus.STATUS_DOWNLOADING);
        // The first tick is queued before the status becomes DOWNLOADING.
        progressHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        setState(DownloadStatus.STATUS_DOWNLOADING);
    }

    public void stopTask() {
        // Only sets the flag; a running copy loop notices it at its next chunk.
        setState(DownloadStatus.STATUS_STOPPED);
    }

    public int getId() {
        // Also the notification id, and the key cancelById matches.
        return item.bookIdHash;
    }

    @Override
    public void run() {
        // A task stopped after it left the queue returns at once.
        if (isStopped()) {
            return;
        }

        downloadQueue();

        //Set the unpacking flag and notification
        if (item.xmlIsZip && item.status == DownloadStatus.STATUS_DOWNLOADING && isQueueEmpty()) {
            setState(DownloadStatus.STATUS_UNPACKING);
            // Assigned directly without setState; finishTask publishes it.
            item.status = DownloadFiles.unpackDownload(context, item) ?
                    DownloadStatus.STATUS_COMPLETE : DownloadStatus.STATUS_FAILED;
        } else {
            // An empty queue means COMPLETE; otherwise a user stop gives STOPPED and anything else
            // FAILED.
            item.status = isQueueEmpty() ? DownloadStatus.STATUS_COMPLETE
                    : isStopped() ? DownloadStatus.STATUS_STOPPED : DownloadStatus.STATUS_FAILED;
        }
    }
}
