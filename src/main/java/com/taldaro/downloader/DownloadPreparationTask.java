/*
 * Prepares a batch of downloads on a background thread, then reports the outcome on the main
 * thread. The constructor fixes whether the network is available; doInBackground asks the
 * subclass's loadItems for items, classifies each one against existing download records and saves
 * records for items that may start or resume. Each item's state goes into statusMap, which
 * onPostExecute reads back to post update events, show a toast or show a single out-of-space
 * dialog. When no items come back, or the network was unavailable, onPostExecute shows failure
 * messages instead.
 */
package com.taldaro.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taldaro.config.R;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.util.DialogUtils;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.StorageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DownloadPreparationTask extends AsyncTask<Void, Integer, ArrayList<DownloadItem>> {

    /**
     * Per-item outcome of preparation.
     */
    public enum DownloadState {
        INITIALIZED,
        PREPARED_TO_DOWNLOAD,
        DOWNLOAD_WAS_SUSPENDED,
        DOWNLOAD_ALREADY_IN_PROGRESS,
        DOWNLOAD_ALREADY_COMPLETED,
        DOWNLOAD_ALREADY_COMPLETED_BY_OTHER,
        NOT_AUTHORIZED,
        NOT_ENOUGH_SPACE,
        NETWORK_REQUIRED
    }

    /**
     * Weak so the task does not keep its Context alive; getContext and onPostExecute can see null
     * after it is collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Written only in doInBackground and read in onPostExecute, keyed by bookId; AsyncTask runs
     * the two in that order.
     */
    private HashMap<String, DownloadState> statusMap;
    /**
     * Set true only after a non-empty item list has been processed; stays false on null, empty or
     * failed loading.
     */
    private boolean prepared = false;
    /**
     * Checked once at construction; if false, doInBackground returns null without loading
     * anything.
     */
    private boolean ready;

    public DownloadPreparationTask(Context context) {
        contextRef = new WeakReference<>(context);
        statusMap = new HashMap<>();
        ready = NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Supplies the items to prepare; throwing InstantiationException makes doInBackground return
     * null.
     */
    protected abstract ArrayList<DownloadItem> loadItems() throws InstantiationException;

    // status 4 marks a completed download
    private DownloadState determineStatus(DownloadItem item,
                                          DownloadItem userDownload,
                                          DownloadItem keyDownload) {
        // A record owned by the user takes precedence over a record found by key, and space is
        // only checked when neither exists. Example: a user record with status 4 gives
        // DOWNLOAD_ALREADY_COMPLETED; one with status 1 gives DOWNLOAD_ALREADY_IN_PROGRESS.
        if (userDownload != null) {
            return (4 == userDownload.status) ?
                    DownloadState.DOWNLOAD_ALREADY_COMPLETED :
                    DownloadState.DOWNLOAD_ALREADY_IN_PROGRESS;

        } else if (keyDownload != null) {
            return (4 == keyDownload.status) ?
                    DownloadState.DOWNLOAD_ALREADY_COMPLETED_BY_OTHER :
                    DownloadState.DOWNLOAD_WAS_SUSPENDED;

        } else {
            return hasEnoughSpace(getContext(), item.storage, item.totalSize) ?
                    DownloadState.PREPARED_TO_DOWNLOAD : DownloadState.NOT_ENOUGH_SPACE;
        }
    }

    /**
     * Requires free space of more than three times the download size: totalSize 200 MB needs over
     * 600 MB free. Storage 0 is checked against data space, 1 against external usable space, and
     * any other value fails.
     */
    protected static boolean hasEnoughSpace(Context context, int storage, long totalSize) {
        boolean result;

        switch (storage) {
            case 0:
                // The float cast keeps 3 * totalSize from overflowing long arithmetic, at some
                // loss of precision for very large sizes.
                result = StorageUtils.getDataFreeSpace() > 3 * (float)totalSize;
                break;
            case 1:
                result = StorageUtils.getExternalUsableSpace(context) > 3 * (float)totalSize;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    protected ArrayList<DownloadItem> doInBackground(Void... params) {
        if (!ready) {
            return null;
        }

        try {
            DownloadDao dao = DownloadDao.getInstance(contextRef.get());
            ArrayList<DownloadItem> items = loadItems();

            DownloadItem userDownload;
            DownloadItem keyDownload;
            DownloadState state;
            if (items != null && items.size() > 0) {
                for (DownloadItem item : items) {
                    userDownload = dao.getUserDownload(item.bookId);
                    keyDownload = dao.getDownloadByKey(item.bookId);
                    state = determineStatus(item, userDownload, keyDownload);
                    statusMap.put(item.bookId, state);

                    // A suspended download resumes from the keyed record's xml, storage, file list
                    // and progress. An item completed under another key copies location data and
                    // is marked fully downloaded.
                    switch (state) {
                        case DOWNLOAD_WAS_SUSPENDED:
                            item.xml = keyDownload.xml;
                            item.storage = keyDownload.storage;
                            item.fileList = keyDownload.fileList;
                            item.downloaded = keyDownload.downloaded;
                            item.status = 1;
                            break;
                        case DOWNLOAD_ALREADY_COMPLETED_BY_OTHER:
                            item.xml = keyDownload.xml;
                            item.storage = keyDownload.storage;
                            item.fileList = null;
                            item.downloaded = item.totalSize;
                            item.status = 4;
                            break;
                    }

                    // Only these three states write a record; items already in progress, already
                    // completed or short on space are left in the database untouched.
                    if (state == DownloadState.PREPARED_TO_DOWNLOAD ||
                            state == DownloadState.DOWNLOAD_WAS_SUSPENDED ||
                            state == DownloadState.DOWNLOAD_ALREADY_COMPLETED_BY_OTHER) {
                        dao.saveDownload(item);
                    }
                }

                prepared = true;
            }

            // An empty list is returned with prepared still false, so onPostExecute shows the
            // failure dialog for it as well.
            return items;
        } catch (InstantiationException e) {
            prepared = false;
            return null;
        }
    }

    protected Context getContext() {
        return contextRef.get();
    }

    protected DownloadState getStatus(String contentId) {
        return statusMap.get(contentId);
    }

    @Override
    protected void onPostExecute(ArrayList<DownloadItem> items) {
        Context context = contextRef.get();
        DownloadState status;
        boolean showWarning = false;

        if (items != null && items.size() > 0) {
            for (DownloadItem item : items) {
                status = getStatus(item.bookId);

                // Every item processed in doInBackground has an entry in statusMap, so status is
                // set for each item here.
                switch (status) {
                    case PREPARED_TO_DOWNLOAD:
                    case DOWNLOAD_WAS_SUSPENDED:
                        // For PREPARED_TO_DOWNLOAD, item.status is whatever loadItems set, while a
                        // suspended item posts the 1 assigned in doInBackground.
                        EventBus.post(new Events.Updates.Update(item.bookId, item.status));
                        EventBus.post(new Events.Updates.Installed(item));
                        break;
                    case DOWNLOAD_ALREADY_COMPLETED:
                        // in case of single download
                        if (items.size() == 1 && context != null) {
                            Toast.makeText(context, R.string.already_downloaded, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case DOWNLOAD_ALREADY_COMPLETED_BY_OTHER:
                        EventBus.post(new Events.Updates.Update(item.bookId, 4));
                        break;
                    case NOT_ENOUGH_SPACE:
                        // showWarning limits the dialog to one per batch even when several items
                        // lack space.
                        if (!showWarning && context != null) {
                            DialogUtils.createMessageDialog(context,
                                    R.string.not_enough_space, R.string.ok).show();
                            showWarning = true;
                        }
                        break;
                }
            }
        } else {
            // A missing network leaves prepared false as well, so both the toast and the failure
            // dialog appear.
            if (!ready && context != null) {
                Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            }
            if (!prepared && context != null) {
                DialogUtils.createDialog(context, R.string.download_prepare_failed, R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                }).show();
            }
        }
    }
}
