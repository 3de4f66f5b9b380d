/*
 * On a large screen, where the bookshelf footer appears, the test signs in and opens the
 * notifications screen from the footer's alert button. It checks the count and the first title,
 * then taps two rows. A notice must send a VIEW intent for the stub server's notice page to
 * another app, which sync records in outside. A book notification must open NoteActivity with that
 * book's bid.
 */
package com.belsalin.alarm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.note.NoteActivity;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bookshelf's footer (with the notifications button) shows on screens larger than normal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class AlarmActivityTest {

    /**
     * The server's notifications for this account (not the one about B004, which it lacks), newest first; a notice opens
     * its page in the browser, a book's notification its note.
     */
    @Test
    public void notificationsOpenWhatTheyPointAt() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.signIn();
            app.click(R.id.footer_alert);
            AlarmActivity alarms = app.waitForScreen(AlarmActivity.class);
            RecyclerView list = alarms.findViewById(R.id.alarms);
            // The adapter can still be null until the notifications arrive from the server.
            app.waitFor("notifications", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            assertEquals(3, list.getAdapter().getItemCount());
            // Measure and layout give the list its rows as children. The box is 3000 px tall so
            // all three rows get built.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            // The first row is the newest notification.
            assertEquals("Sam's Day is on your bookshelf. Try its note!",
                    ((TextView) list.getChildAt(0).findViewById(R.id.notification_title)).getText().toString());

            list.getChildAt(1).performClick();
            // sync moves the browser intent into outside, because no activity of the app resolves
            // it.
            app.sync();
            Intent browser = app.outside.get(app.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://127.0.0.1:18080/notice/noticeView", browser.getDataString());

            // The first row is the book notification, so tapping it opens a screen of the app.
            list.getChildAt(0).performClick();
            NoteActivity note = app.waitForScreen(NoteActivity.class);
            assertEquals("B001", note.getIntent().getStringExtra("bid"));
        }
    }
}
