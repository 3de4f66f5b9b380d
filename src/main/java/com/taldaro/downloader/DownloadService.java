/*
 * Bound service that takes Messenger messages. MSG_START_DOWNLOAD carries a DownloadItem and
 * queues a new DownloadTask; MSG_REMOVE_DOWNLOAD carries an int id and cancels the matching task.
 * The executor is created in onCreate with a reference back to this service, so it can call
 * shutdownSelf once its work drains. Static flags let other code check binding and creation
 * without a binding. Removing the app task cancels every download and clears all notifications.
 */
package com.taldaro.downloader;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.taldaro.database.DownloadItem;

@SuppressLint("HandlerLeak")
public class DownloadService extends Service {

    private static boolean isBound = false;
    private static boolean isCreated = false;
    public static final int MSG_START_DOWNLOAD = 10000;
    public static final int MSG_REMOVE_DOWNLOAD = 10001;

    private DownloadExecutor executor;
    /**
     * Each message is handled on the looper of the thread that built the service, which is also
     * where the DownloadTask, and so its progress Handler, is constructed.
     */
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_DOWNLOAD:
                    executor.execute(new DownloadTask(getApplicationContext(), (DownloadItem) msg.obj));
                    break;
                case MSG_REMOVE_DOWNLOAD:
                    // obj must hold an int; a null obj fails on unboxing.
                    executor.cancelById((int)msg.obj);
                    break;
            }
        }
    });

    /**
     * Stays -1 until the first onStartCommand.
     */
    private int lastStartId = -1;

    public void shutdownSelf() {
        stopService(new Intent(this, DownloadService.class));
        stopForeground(true);
        // stopSelfResult only stops the service if lastStartId is the latest start id.
        this.stopSelfResult(lastStartId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        executor = new DownloadExecutor(this);
        isCreated = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isCreated = false;
        isBound = false;
        messenger = null;
        stopForeground(true);
    }

    @Override
    public void onRebind(Intent intent) {
        isBound = true;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        lastStartId = startId;

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        executor.cancelAll();

        isCreated = false;
        isBound = false;

        DownloadNotifications.cancelAllNotifications(this.getBaseContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        // Returning true makes later binds go through onRebind.
        return true;
    }

    public static boolean isBound() {
        return isBound;
    }

    public static boolean isCreated() { return isCreated; }
}
