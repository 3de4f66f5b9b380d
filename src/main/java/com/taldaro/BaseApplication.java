/*
 * Application base that hands downloads to DownloadService through a Messenger. enqueueDownload
 * sends an item straight away when the service is created and bound. Otherwise it queues the item
 * in pendingItems and starts or binds the service as needed, and onServiceConnected stores the
 * Messenger and drains the queue in order. On startup it rewrites stored statuses: downloads in
 * category 3 become 5, and those in category 9 become 10. It then sets up storage paths, audio
 * sync and reporting. Subclasses supply the event-bus handlers for three error events.
 */
package com.taldaro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.squareup.otto.Subscribe;

import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.downloader.DownloadService;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.sync.AudioSync;
import com.taldaro.tracking.LogListener;
import com.taldaro.tracking.Reporter;

import java.util.ArrayList;

public abstract class BaseApplication extends Application implements ServiceConnection {
    private Messenger serviceMessenger = null;
    private ArrayList<DownloadItem> pendingItems = new ArrayList<>();

    private void bindDownloadService() {
        // Flag 0 means binding does not create the service. The connection only completes once the
        // service has been started, which enqueueDownload, or an already created service, ensures.
        bindService(new Intent(this, DownloadService.class), this, 0);
    }

    private void flushPendingItems() {
        ArrayList<DownloadItem> arrayList;
        // Runs only after serviceMessenger is set, so each removed item is sent. Taking from the
        // head keeps items in the order they were enqueued, and the loop ends when the list is
        // empty.
        while (true) {
            arrayList = this.pendingItems;
            if (arrayList == null || arrayList.size() <= 0) {
                return;
            }
            // 10000 is the same message code enqueueDownload uses to hand a DownloadItem to the
            // service.
            sendToService(10000, this.pendingItems.remove(0));
        }
    }

    private void pauseInterruptedDownloads() {
        for (DownloadItem downloadItem : DownloadDao.getInstance(this).getDownloadsByCategory(3)) {
            if (downloadItem != null) {
                DownloadDao.getInstance(this).setStatus(downloadItem.bookId, 5);
            }
        }
    }

    private void resumeFailedDownloads() {
        for (DownloadItem downloadItem : DownloadDao.getInstance(this).getDownloadsByCategory(9)) {
            if (downloadItem != null) {
                DownloadDao.getInstance(this).setStatus(downloadItem.bookId, 10);
            }
        }
    }

    private boolean hasPendingItems() {
        ArrayList<DownloadItem> arrayList = this.pendingItems;
        return arrayList != null && arrayList.size() > 0;
    }

    private void sendToService(int what, Object payload) {
        // With no connection the message is dropped, not kept. Only enqueueDownload holds items
        // back for later delivery.
        if (this.serviceMessenger == null) {
            return;
        }
        try {
            this.serviceMessenger.send(Message.obtain(null, what, payload));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startDownloadService() {
        startService(new Intent(this, DownloadService.class));
    }

    private void unbindDownloadService() {
        unbindService(this);
    }

    @Subscribe
    public abstract void onCancelDownload(Events.Errors.InvalidName invalidName);

    @Subscribe
    public abstract void onRemoveDownload(Events.Errors.MissingFile missingFile);

    @Subscribe
    public abstract void onStartDownload(Events.Errors.Failure failure);

    protected void pauseDownload(String bookId) {
        if (DownloadService.isBound()) {
            // The service receives the book id's hashCode, not the string. The stored status and
            // the posted update happen even when the service is not bound.
            sendToService(10001, bookId.hashCode());
        }
        DownloadDao.getInstance(getBaseContext()).setStatus(bookId, 5);
        EventBus.post(new Events.Updates.Update(bookId, 5));
    }

    protected void enqueueDownload(DownloadItem downloadItem) {
        if (DownloadService.isCreated() && DownloadService.isBound()) {
            sendToService(10000, downloadItem);
            return;
        }
        // If either check fails, the item waits in pendingItems. Only the missing start or bind
        // step is taken, and onServiceConnected later flushes the queue.
        this.pendingItems.add(downloadItem);
        if (!DownloadService.isCreated()) {
            startDownloadService();
        }
        if (!DownloadService.isBound()) {
            bindDownloadService();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binds only to a service that already exists; otherwise binding waits for the first
        // enqueueDownload.
        if (DownloadService.isCreated()) {
            bindDownloadService();
        }
        // These status rewrites run on each process start, before anything can be queued.
        pauseInterruptedDownloads();
        resumeFailedDownloads();
        StoragePaths.initPaths(this);
        // Recorded notes are uploaded to the address loaded here.
        AudioSync.init(this);
        Reporter.init(this, new LogListener());
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.serviceMessenger = new Messenger(iBinder);
        if (hasPendingItems()) {
            flushPendingItems();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // With the messenger cleared, sendToService drops messages until the next connection.
        this.serviceMessenger = null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (DownloadService.isCreated()) {
            unbindDownloadService();
        }
    }
}
