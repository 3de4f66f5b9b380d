/*
 * Checks the download path for a book the user owns but has not installed: tap it, agree to the
 * mobile-data prompt, then wait for the adapter to report it installed. The static download helper
 * is shared with StageChooserTest, which needs a book on the device before opening it. The test
 * here then checks the unpacked files, the notification and where it leads, and finally that a
 * long press deletes both the book and its directory.
 */
package com.belsalin.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.BootstrapActivity;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.taldaro.brc.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

    /** Taps a book that is not on the device, agrees to download on mobile data and waits until it is installed. */
    static void download(AppDriver app, RecyclerView list, String bid) throws InterruptedException {
        // A device with 400 MB free on its data partition.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
        // With 100000 available blocks at Robolectric's default 4096 bytes each, the registered
        // stats give about 410 MB.
        BookshelfAdapter adapter = (BookshelfAdapter) list.getAdapter();
        // Status 7 is how the adapter marks a book that is not yet on the device, and the wait
        // below ends at 4, installed.
        assertEquals(7, adapter.findBookById(bid).status);
        // The row is found by the book's shown index, so the list must already hold B002's row as
        // a child.
        list.getChildAt(adapter.indexOfShownBook(bid)).performClick();
        // On mobile data (Robolectric's network) the app asks first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the adapter's status is polled here, and the file checks run after it reaches 4.
        app.waitFor(bid + " installed", () -> adapter.findBookById(bid).status == 4);
    }

    /** Tapping a book not yet on the device downloads it through the signed URL and installs it; a long press deletes it. */
    @Test
    public void downloadInstallAndDeleteABook() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookshelfActivity shelf = app.signIn();
            RecyclerView list = shelf.findViewById(R.id.bookshelf);
            BookshelfAdapter adapter = (BookshelfAdapter) list.getAdapter();
            download(app, list, "B002");
            // The base directory is read before the deletion so that its removal can be checked at
            // the end.
            File dir = new File(adapter.findBookById("B002").getBaseDir());
            // Unpacked where the viewer looks (files renamed to the engine's extensions), with the notification shown.
            assertTrue(new File(dir, "info/content.ipf").isFile());
            NotificationManager notifications = (NotificationManager) shelf.getSystemService(Context.NOTIFICATION_SERVICE);
            assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
            // Tapping the notification brings the user to the app's start.
            Intent tap = shadowOf(shadowOf(notifications).getNotification("B002".hashCode()).contentIntent).getSavedIntent();
            assertEquals(BootstrapActivity.class.getName(), tap.getComponent().getClassName());

            // The long press is used up, so the row's click (opening the book) does not follow.
            assertTrue(list.getChildAt(adapter.indexOfShownBook("B002")).performLongClick());
            // The long press returned true above, and the dialog it opened asks for confirmation
            // before deleting.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Deleting puts the book back to status 7 and removes the directory that was read
            // earlier.
            app.waitFor("book deleted", () -> adapter.findBookById("B002").status == 7);
            assertFalse(dir.exists());
        }
    }
}
