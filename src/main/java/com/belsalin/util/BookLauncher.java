/*
 * Opens a book in the viewer activity, passing the book, its id, its base directory and the
 * blind-mode flag as extras. If a viewer is already active, it is finished first and the new one
 * is started 32 ms later through a Handler. Only books whose status is 4 are opened at all.
 */
package com.belsalin.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.belsalin.rest.response.dao.Book;
import com.taldaro.viewer.AbsBookActivity;
import com.taldaro.viewer.BookActivity;

public class BookLauncher {

    private static void startBookActivity(Context context, Book book, boolean blindMode) {
        Intent viewerIntent = new Intent(context, BookActivity.class);
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        viewerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.putExtra("book", book);
        viewerIntent.putExtra("bid", book.bid);
        viewerIntent.putExtra("book_base_dir", book.getBaseDir());
        viewerIntent.putExtra("blind_mode", blindMode);
        context.startActivity(viewerIntent);
    }

    private static void startBookActivitySafely(Context context, Book book, boolean blindMode) {
        // Close the open viewer first, then start the new one after a short delay
        if (AbsBookActivity.isActive()) {
            AbsBookActivity.finishCurrentActivity();
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, normally the main thread.
            new Handler().postDelayed(() -> startBookActivity(context, book, blindMode), 32);
        } else {
            startBookActivity(context, book, blindMode);
        }
    }

    public static void openDownloadedBook(Context context, Book book, boolean blindMode) {
        // Any other status returns without opening anything or reporting why.
        if (4 == book.status) {
            startBookActivitySafely(context, book, blindMode);
        }
    }
}
