package com.taldaro.downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.taldaro.StoragePaths;
import com.taldaro.common.io.PathUtils;
import com.taldaro.config.R;

import java.text.DecimalFormat;

/**
 * Each notification is keyed by an id, which callers set to the book id hash. Every call mutates
 * the builder it is given, so state set by an earlier call stays unless it is overwritten.
 */
@SuppressWarnings("deprecation")
public class DownloadNotifications {

    /**
     * The bar scale is in tenths of a percent: progress 537 shows as 53.7%.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final String CONTAINER_ACTIVITY_CLASS = "com.belsalin.BootstrapActivity";
    private static final String BOOK_ACTIVITY_CLASS = "com.taldaro.viewer.BookActivity";
    private static final String CHANNEL_NAME = "Download Notification";
    private static final String CHANNEL_DESCRIPTION = "Provide the download status and progress";

    public static void showNotification(Context ctx, int id, NotificationCompat.Builder builder) {
        NotificationManager mManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same id replaces the existing notification instead of adding a
        // new one.
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        mManager.notify(id, builder.build());
    }

    public static void cancelAllNotifications(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        (manager).cancelAll();
    }

    /**
     * This is a notification to be shown to a user when an archive has finished
     * downloading. Tapping on the notification brings the user to the
     * ContainerActivity.
     *
     * @param ctx     app context
     * @param id      the notification id
     * @param type    the type passed to the activity opened when the user taps.
     * @param bookId  the book id
     * @param builder the builder we are using to construct the notification
     */
    public static void showCompleteNotification(Context ctx, int id, int type,
                                                String bookId, NotificationCompat.Builder builder) {

        // do we have a context, or a builder to customize?
        if (ctx == null || builder == null) {
            return;
        }

        Intent intent = createContainerIntent(ctx);
        intent.putExtra("type", type);
        intent.putExtra("bid", bookId);
        // A time-based request code gives each completion its own PendingIntent. A shared code
        // would let FLAG_UPDATE_CURRENT overwrite the "type" and "bid" extras of another book's
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setContentText(DownloadStatus.getStatusText(DownloadStatus.STATUS_COMPLETE));
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.notification_icon);
        // Passing zero max and zero progress removes the progress bar from the finished
        // notification.
        builder.setProgress(0, 0, false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        mManager.notify(id, builder.build());
    }

    /**
     * @param ctx               app context
     * @param bookTitle         the user-displayable title of the book.
     * @param downloadingStatus the constant used for downloading status.
     * @return a notification builder.
     */
    public static NotificationCompat.Builder createProgressBuilder(Context ctx,
                                                                   String bookTitle, int downloadingStatus) {

        /* PendingIntent for the container activity */
        PendingIntent pIntent =
                PendingIntent.getActivity(ctx, 0, createContainerIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT);

        // The content intent above uses request code 0 with no extras, so every progress
        // notification shares one PendingIntent to the container.
        NotificationCompat.Builder builder = createChannelBuilder(ctx);
        builder.setContentTitle(bookTitle);
        builder.setContentText(DownloadStatus.getStatusText(downloadingStatus));
        builder.setContentIntent(pIntent);
        builder.setProgress(PROGRESS_MAX, 0, false);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancel, so the user cannot dismiss it while the download runs.
        builder.setOngoing(true);
        return builder;
    }

    /**
     * Given a bid and a storage type of what we are downloading, create an intent to kick off
     * a book.
     *
     * @param ctx            app context
     * @param type           the storage type used to find the base directory
     * @param bid            the book id of the book we want to open.
     * @param publicationDir the directory of the book below the base directory
     * @return an intent to open a book.
     */
    private static Intent createBookIntent(Context ctx, int type, String bid, String publicationDir) {
        // NEW_TASK is required to start an activity from a non-Activity context.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(ctx.getPackageName(),
                BOOK_ACTIVITY_CLASS));

        intent.putExtra("bid", bid);

        String baseBookDir = StoragePaths.getBaseDir(type);
        // The base dir and the normalized publication dir are joined without adding a separator
        // here.
        String dirToOpen = baseBookDir + PathUtils.normalizePath(publicationDir);
        intent.putExtra("book_base_dir", dirToOpen);

        return intent;
    }

    private static Intent createContainerIntent(Context ctx) {
        Intent intent = new Intent("android.intent.action.MAIN");
        // The activity is named by a string. A renamed class fails only when the intent is
        // launched, not at compile time.
        intent.setComponent(new ComponentName(ctx.getPackageName(), CONTAINER_ACTIVITY_CLASS));
        return intent;
    }

    private static NotificationCompat.Builder createChannelBuilder(Context context) {
        NotificationCompat.Builder builder;
        // API 26 and later need a channel. Its id is the package name. IMPORTANCE_LOW shows the
        // notification without sound. Creating an existing channel again does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= 26) {
            String packageName = context.getPackageName();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(packageName, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, packageName);
        } else {
            // This constructor is deprecated, hence the class-level suppression.
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    public static void showErrorNotification(Context ctx, int id, int state,
                                             NotificationCompat.Builder builder, int progress) {

        // do we have a context, or a builder to customize?
        if (ctx == null || builder == null) {
            return;
        }

        NotificationManager mManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setContentText(DownloadStatus.getStatusText(state));
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        // The bar is kept at the point the download reached, rather than cleared.
        builder.setProgress(PROGRESS_MAX, progress, false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        mManager.notify(id, builder.build());
    }

    public static void showIndeterminateNotification(Context ctx, int id,
                                                     int state, NotificationCompat.Builder builder) {

        // do we have a context, or a builder to customize?
        if (ctx == null || builder == null) {
            return;
        }

        NotificationManager mManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setContentText(DownloadStatus.getStatusText(state));
        // The bar is indeterminate while unpacking, because there is no known total.
        builder.setProgress(0, 0, true);
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        mManager.notify(id, builder.build());
    }

    public static void updateProgressNotification(Context ctx, int id,
                                                  NotificationCompat.Builder builder, float percent, int progress) {

        // do we have a context, or a builder to customize?
        if (ctx == null || builder == null) {
            return;
        }

        NotificationManager mManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Shows up to two decimals with no trailing zeros: 53.7f gives "53.7" and 50f gives "50".
        DecimalFormat df = new DecimalFormat("###.##");

        builder.setContentText(DownloadStatus.getStatusText(DownloadStatus.STATUS_DOWNLOADING) + "  " + df.format(percent) + "%");
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setProgress(PROGRESS_MAX, progress, false);
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        mManager.notify(id, builder.build());
    }
}
