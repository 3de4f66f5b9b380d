/*
 * Tests the stage chooser that opens when an installed book is tapped: the game stage, the reading
 * stage with its read-history deletion, and a deep link straight to a stage. Each test first signs
 * in and downloads B001 through BookDownloadTest.download. Progress is checked against the account
 * the server holds, found by bid in its books array. The chooser instance is kept so that the test
 * can check it is back on top after a stage.
 */
package com.belsalin.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.belsalin.game.GameActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldaro.brc.R;
import com.taldaro.database.LastPageDao;
import com.taldaro.viewer.BookActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StageChooserTest {

    /** The server's record of the user's copy of this book. */
    private static JsonObject owned(AppDriver app, String bid) throws Exception {
        // Scans the account's books for the entry whose bid matches. If none does, it throws
        // AssertionError naming the bid.
        for (JsonElement b : app.account("reader1").getAsJsonArray("books")) {
            if (bid.equals(b.getAsJsonObject().get("bid").getAsString())) return b.getAsJsonObject();
        }
        throw new AssertionError(bid);
    }

    private static boolean onServer(AppDriver app, String bid, String field, long min) {
        try {
            // True once the field has reached min. A missing book or field is rethrown as
            // AssertionError rather than read as not yet.
            return owned(app, bid).get(field).getAsLong() >= min;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Downloads B001 and taps it: the stage chooser opens. */
    private static StageChooser openChooser(AppDriver app) throws InterruptedException {
        BookshelfActivity shelf = app.signIn();
        RecyclerView list = shelf.findViewById(R.id.bookshelf);
        BookDownloadTest.download(app, list, "B001");
        // Tapping the row of the book that is now installed opens the chooser rather than the
        // download prompt.
        list.getChildAt(((BookshelfAdapter) list.getAdapter()).indexOfShownBook("B001")).performClick();
        return app.waitForScreen(StageChooser.class);
    }

    private static void start(AppDriver app) {
        app.click(R.id.mdr_start_read);
        // The stage opens once the loading dialog has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // idleFor moves the main looper's clock 400 ms ahead, running what was posted for that
        // delay, and sync then settles the screen change.
        app.sync();
    }

    /** The warm-up game: the unzipped game page in the web view, progress to the server, completion through its script bridge. */
    @Test
    public void gameStageReportsItsCompletion() throws Exception {
        try (AppDriver app = new AppDriver()) {
            StageChooser chooser = openChooser(app);
            // The ic_mdr_shower stage is the one already checked when the chooser opens.
            assertTrue(((RadioButton) chooser.findViewById(R.id.ic_mdr_shower)).isChecked());
            start(app);
            GameActivity game = app.waitForScreen(GameActivity.class);
            // A latest_time of at least 1 shows that the game's start reached the server.
            app.waitFor("progress on the server", () -> onServer(app, "B001", "latest_time", 1));

            WebView web = game.findViewById(R.id.game_view);
            String page = shadowOf(web).getLastLoadedUrl();
            assertTrue(page, page.startsWith("file://") && new File(page.substring(7)).isFile());
            // The game's sound and video start without a tap.
            assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());

            // The object registered under tapas has exit(1) called on it by reflection, standing
            // in for the page's script.
            Object bridge = shadowOf(web).getJavascriptInterface("tapas");
            Method exit = bridge.getClass().getMethod("exit", int.class);
            // setAccessible lets the call go through even when the bridge's class is not public.
            exit.setAccessible(true);
            exit.invoke(bridge, 1);
            // The stage's completion shows on the server as an s1c of at least 1.
            app.waitFor("stage done on the server", () -> onServer(app, "B001", "s1c", 1));
            // After the game, the chooser is on top again with the next stage, ic_mdr_ear,
            // selected.
            app.waitFor("next stage chosen", () -> app.top() == chooser && ((RadioButton) chooser.findViewById(R.id.ic_mdr_ear)).isChecked());
        }
    }

    /** Reading opens the book in the viewer; deleting the read history forgets the last page read. */
    @Test
    public void readingAndDeletingTheReadHistory() throws Exception {
        try (AppDriver app = new AppDriver()) {
            StageChooser chooser = openChooser(app);
            app.click(R.id.ic_mdr_eye);
            start(app);
            BookActivity viewer = app.waitForScreen(BookActivity.class);
            // The viewer is given the book's unpacked directory, whose path ends in the bid.
            assertTrue(viewer.getIntent().getStringExtra("book_base_dir").endsWith("B001"));
            viewer.finish();
            app.waitForScreen(StageChooser.class);

            // Saving page 5 gives the deletion something to remove.
            LastPageDao.getInstance(chooser).savePage("B001", 5);
            app.click(R.id.delete_read_history);
            DeleteReadHistory delete = app.waitForScreen(DeleteReadHistory.class);
            app.click(R.id.bookshelf_delete_lastpage);
            // Submit with the last-page option chosen, then accept the confirmation dialog that
            // follows.
            app.click(R.id.bookshelf_delete_submit);
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            app.waitFor("history deleted", () -> app.top() == chooser);
            assertEquals(delete.getString(R.string.bookshelf_delete_success, "Sam's Day"), ShadowToast.getTextOfLatestToast());
            // After the deletion, no positive page remains stored for B001.
            assertTrue(LastPageDao.getInstance(chooser).getPage("B001") <= 0);
        }
    }

    /** A link /open-book?bid=&stage= opened from outside goes through the launcher to that stage of the book. */
    @Test
    public void deepLinkOpensTheStage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // Opening the chooser first leaves the user signed in and B001 installed when the link
            // arrives.
            openChooser(app);
            app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("brc://book/open-book?bid=B001&stage=1")));
            GameActivity game = app.waitForScreen(GameActivity.class);
            // The game screen gets the bid from the link's query.
            assertEquals("B001", game.getIntent().getStringExtra("bid"));
        }
    }
}
