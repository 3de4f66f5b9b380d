/*
 * Drives the app end to end on a large screen through an AppDriver, from sign-in to reading sample
 * book B001, and checks what the reader sees and what reaches the server. Every test starts with
 * openBook, which signs in, downloads and installs the book from the bookshelf list, then opens
 * the viewer through read. The remaining helpers (pager, swipeLeft, menu, pickPage, clickLink) act
 * on the viewer that is open. Each helper that acts advances Robolectric's main looper so that
 * posted work and animations finish before the next step or assertion. Each test closes its
 * AppDriver through try-with-resources.
 */
package com.taldaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.StageChooser;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldaro.brc.R;
import com.taldaro.download.DownloadUtils;
import com.taldaro.sync.SyncCallback;
import com.taldaro.sync.SyncManager;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.viewer.main.adapter.PageAdapter;
import com.taldaro.viewer.read.ReadPanel;
import com.taldaro.viewer.thumbnail.ThumbnailActivity;
import com.taldaro.viewer.view.audio.AudioFragment;
import com.taldaro.viewer.widget.GameRuntimeActivity;
import com.taldaro.viewer.widget.WidgetActivity;
import com.taldaro.viewer.word.WordDetailActivity;

import lib.xmlparser.LObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Reading the sample book B001 as a new user does from the app's start: sign in, download and install it from the
 * bookshelf, choose the reading stage, read. A tablet-sized screen, where the viewer's menu opens as a fan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class BookReadingTest {

    /** Signs in, downloads and installs B001 from the bookshelf, and opens its reading stage. */
    static BookActivity openBook(AppDriver app) throws Exception {
        // Registers the data directory as 200000 blocks, of which 100000 are free and 100000
        // available, so that storage queries made while the book downloads report room on the
        // device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
        BookshelfActivity shelf = app.signIn();
        RecyclerView list = shelf.findViewById(R.id.bookshelf);
        BookshelfAdapter adapter = (BookshelfAdapter) list.getAdapter();
        // The book's adapter position is used as a child index of the RecyclerView. The two only
        // match while the list is unscrolled and the first laid-out child is position 0.
        int position = adapter.indexOfShownBook("B001");
        // The first tap on the book starts the download. The second tap, after installation, opens
        // the stage chooser instead.
        list.getChildAt(position).performClick();
        // On mobile data (Robolectric's network) the app asks before it downloads.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the adapter's record for B001 reaches status 4, the value the wait's label
        // takes as installed. The same child is then tapped again.
        app.waitFor("book installed", () -> adapter.findBookById("B001").status == 4);
        list.getChildAt(position).performClick();
        app.waitForScreen(StageChooser.class);
        return read(app);
    }

    /** From the stage chooser: picks the reading stage and starts it. */
    static BookActivity read(AppDriver app) throws Exception {
        // The eye icon selects the reading stage in the chooser, and the start button launches it.
        app.click(R.id.ic_mdr_eye);
        app.click(R.id.mdr_start_read);
        // Lets main-looper work posted within 400 ms run, so that the launch it schedules has
        // happened before the wait for the viewer screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        BookActivity viewer = app.waitForScreen(BookActivity.class);
        // A further second lets the viewer lay out its pages, so that the pager's current item is
        // settled when a caller reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return viewer;
    }

    /**
     * The id is taken from the viewer's own resource class, com.taldaro.viewer.res.R, not from the
     * app's R, because the pager is defined there.
     */
    static ViewPager pager(BookActivity viewer) {
        return viewer.findViewById(com.taldaro.viewer.res.R.id.PAGE_CONTROLLER);
    }

    /** A finger drawn right to left across the screen. */
    static void swipeLeft(View screen) {
        long t = SystemClock.uptimeMillis();
        // For a 1000 px wide screen, the finger goes from x=900 to x=100 at half height. It moves
        // in ten 80 px steps, one every 20 ms, and lifts 20 ms after the last move.
        float y = screen.getHeight() / 2f;
        float from = screen.getWidth() * 0.9f;
        float to = screen.getWidth() * 0.1f;
        // Events go to the decor view, so they are dispatched through the whole window hierarchy,
        // as a real touch would be.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        // One second of looper time lets the pager's settle animation end before callers read
        // getCurrentItem.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the viewer's menu fan and taps one of its buttons. */
    static void menu(AppDriver app, int button) {
        // The toggle is tapped only when the wanted button is hidden. A fan that is already open
        // from an earlier call is therefore not toggled again. The one-second idle lets the fan
        // finish opening before the tap.
        if (!app.top().findViewById(button).isShown()) {
            app.click(R.id.menu_toggle);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        app.click(button);
    }

    /** Opens the thumbnails from the menu and picks a page (1-based). */
    static void pickPage(AppDriver app, int page) throws Exception {
        // menu_memo is the fan button that opens the thumbnail screen.
        menu(app, R.id.menu_memo);
        ThumbnailActivity thumbnails = app.waitForScreen(ThumbnailActivity.class);
        RecyclerView grid = thumbnails.findViewById(com.taldaro.viewer.res.R.id.thumbnail_grid);
        // The grid position is the 1-based page number itself, and position p opens pager item
        // p-1. For example, page 5 gives item 4, as aThumbnailOpensItsPage checks.
        grid.scrollToPosition(page);
        // Idling binds the view holders for the scrolled range. Without it,
        // findViewHolderForAdapterPosition can return null and the click line throws.
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(page).itemView.findViewById(com.taldaro.viewer.res.R.id.thumbnail_container).performClick();
        app.waitForScreen(BookActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Native graphics mode makes screen.draw produce real pixels, so the screenshot saved below is
     * a true image of the page shown.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesTurnAndTheLastPageReadIsKept() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            assertEquals(0, pager(viewer).getCurrentItem());
            swipeLeft(viewer.getWindow().getDecorView());
            swipeLeft(viewer.getWindow().getDecorView());
            // Two swipes from item 0 end on item 2, one page per swipe.
            assertEquals(2, pager(viewer).getCurrentItem());
            View screen = viewer.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The path is relative to the working directory, so a target directory must exist
            // there or the stream fails to open.
            try (FileOutputStream out = new FileOutputStream("target/viewer-page.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Closing the viewer returns to the stage chooser. Reopening it through read must land
            // on the same item 2, which shows that the last page read is kept across viewer
            // launches.
            viewer.onBackPressed();
            app.waitForScreen(StageChooser.class);
            viewer = read(app);
            assertEquals(2, pager(viewer).getCurrentItem());
        }
    }

    /** A reader idle for two minutes: the viewer starts the backup sync (whose S3 part stops at the undecoded enigma). */
    @Test
    @Config(instrumentedPackages = "com.taldaro.sync") // its idle timer's clock is Robolectric's
    public void anIdleReaderStartsTheSync() throws Exception {
        try (AppDriver app = new AppDriver()) {
            openBook(app);
            // A one-element array lets the anonymous callback set a flag that the wait lambda
            // reads. Both need an effectively final local variable.
            boolean[] started = {false};
            SyncManager.setListener(new SyncCallback() {
                public void onStart() { started[0] = true; }
                public void onSuccess() { }
                public void onFailure() { }
            });
            // Three minutes of looper time passes the two-minute idle limit with a minute to
            // spare.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            app.waitFor("the sync started", () -> started[0]);
        }
    }

    @Test
    public void aDoubleTapZoomsThePage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            PinchZoomLayout page = pager(viewer).findViewById(com.taldaro.viewer.res.R.id.PINCH_LAYOUT);
            View screen = viewer.getWindow().getDecorView();
            long t = SystemClock.uptimeMillis();
            // The tap point is at the screen's horizontal centre and one third of its height.
            float x = screen.getWidth() / 2f, y = screen.getHeight() / 3f;
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Two 50 ms taps at the same point, 150 ms apart, fall inside Android's double-tap
            // timeout, so the gesture detector reports a double tap rather than two single taps.
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After the one-second idle lets the zoom animate, any scale above 1 on the pinch
            // layout counts as zoomed.
            assertTrue(page.getScaleX() > 1f);
        }
    }

    @Test
    public void aThumbnailOpensItsPage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            pickPage(app, 5);
            assertEquals(4, pager(viewer).getCurrentItem());
        }
    }

    @Test
    public void theWidgetOpensFromItsPage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            pickPage(app, 10);
            clickLink(viewer, "widget");
            WidgetActivity widget = app.waitForScreen(WidgetActivity.class);
            WebView web = widget.findViewById(com.taldaro.viewer.res.R.id.widget_webview);
            // The widget WebView must have loaded a URL whose path is an existing local file, one
            // installed with the book.
            assertTrue(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).isFile());
        }
    }

    /** Taps the link button of this kind on the page shown, which says its kind. */
    static void clickLink(BookActivity viewer, String kind) {
        // The links are looked up in the page view the pager adapter currently shows, under its
        // LINK_SINGLE group.
        ViewGroup links = ((PageAdapter) pager(viewer).getAdapter()).getCurrentView().findViewById(com.taldaro.viewer.res.R.id.LINK_SINGLE);
        for (int i = 0; i < links.getChildCount(); i++) {
            // A link is matched by the name of the LObject in its tag. Every match is checked for
            // a label equal to the kind and then clicked. If nothing matches, nothing is clicked
            // and the caller's wait for the next screen fails.
            if (kind.equals(((LObject) links.getChildAt(i).getTag()).name)) {
                assertEquals(kind, ((TextView) links.getChildAt(i)).getText().toString());
                links.getChildAt(i).performClick();
            }
        }
    }

    /**
     * The game and its engine came down with the book; the game link opens the game screen on the game's page, and once
     * it has loaded, the engine loader is put in.
     */
    @Test
    public void theGameOpensFromItsPage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            pickPage(app, 9);
            clickLink(viewer, "game");
            // Both the game content and its engine must already be unpacked into their game
            // directories when the link is tapped, before the game screen is awaited.
            assertTrue(new File(DownloadUtils.getGameDir("content"), "G1/index.html").isFile());
            assertTrue(new File(DownloadUtils.getGameDir("engine"), "E1/engine.js").isFile());
            GameRuntimeActivity game = app.waitForScreen(GameRuntimeActivity.class);
            WebView web = game.findViewById(com.taldaro.viewer.res.R.id.widget_webview);
            // The game screen loads the game's index.html straight from the content directory as a
            // file URL.
            assertEquals("file://" + DownloadUtils.getGameDir("content") + "/G1/index.html", shadowOf(web).getLastLoadedUrl());
            // Robolectric's WebView loads nothing, so the page's end is reported as the engine would.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            // After the page finishes, the screen's next load is a call that points the engine
            // loader at the engine directory with a file URL and a trailing slash.
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("engineLoader.setBaseURL('file://" + DownloadUtils.getGameDir("engine") + "/')"));
            // Opening the asset throws if engine_loader.js is not packaged in the app's assets.
            // Opening it and closing it again is the whole check.
            game.getAssets().open("engine_loader/engine_loader.js").close();
        }
    }

    /**
     * Read aloud from the menu plays the page's audio through the app's ExoPlayer to its end (no codec decodes it here:
     * the player runs the MP3's length on its clock), which fills the panel's progress.
     */
    @Test
    public void readAloudPlaysThePageAudio() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            // menu_read opens the read-aloud panel and starts the page audio. The two-second idle
            // lets the panel appear and playback begin.
            menu(app, R.id.menu_read);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ReadPanel panel = viewer.findViewById(R.id.readPanel);
            assertTrue(panel.isShown());
            // The whole panel sits above the bottom edge.
            int bottom = ((View) panel.getParent()).getHeight();
            // The assertion message shows the panel's y and height against the parent's height, so
            // a failure shows by how much the panel overflows.
            assertTrue(panel.getY() + " + " + panel.getHeight() + " > " + bottom, panel.getHeight() > 0 && panel.getY() + panel.getHeight() <= bottom);
            assertTrue(AudioFragment.getInstance().isPlaying());
            // The audio source is the first page's file under B001/resource.
            assertTrue(AudioFragment.getInstance().getSource().endsWith("B001/resource/p1.apf"));
            SeekBar progress = viewer.findViewById(R.id.sbProgress);
            // The panel's audio status and the seek bar must both reach the values the test takes
            // as the end: 100 and 1000.
            app.waitFor("the page read to its end", () -> panel.getAudioStatus() == 100 && progress.getProgress() == 1000);
        }
    }

    /**
     * The words button opens the word search over the page; a word found in the dictionary opens its page, and it can be
     * kept. A word already kept opens its own page alone.
     */
    @Test
    public void aWordIsLookedUpFromThePageAndKept() throws Exception {
        try (AppDriver app = new AppDriver()) {
            openBook(app);
            // menu_capture opens the word searcher over the page, where the word is typed and
            // submitted.
            menu(app, R.id.menu_capture);
            app.type(R.id.word_searcher_input, "sun");
            app.click(R.id.word_searcher_submit);
            WordDetailActivity detail = app.waitForScreen(WordDetailActivity.class);
            assertEquals("sun", ((TextView) detail.findViewById(R.id.word_detail_word)).getText().toString());
            app.click(R.id.word_detail_add);
            app.waitFor("the word kept on the server", () -> {
                try {
                    // app.account can throw a checked exception. The predicate rethrows it as an
                    // AssertionError, so the wait fails with the cause instead of polling on.
                    return app.account("reader1").getAsJsonArray("words").toString().contains("\"sun\"");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // The confirmation dialog must carry the exact text "Saved.".
            assertEquals("Saved.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
            detail.finish();
            app.sync();

            // From the viewer's word list, whose search knows the words kept.
            menu(app, R.id.menu_settings);
            // menu_settings opens the word list. Its adapter is filled asynchronously, so the wait
            // requires an adapter with at least one item before the search button is tapped.
            RecyclerView kept = app.waitForScreen(com.taldaro.viewer.word.WordActivity.class).findViewById(R.id.word_list);
            app.waitFor("words kept", () -> kept.getAdapter() != null && kept.getAdapter().getItemCount() > 0);
            app.click(R.id.word_search_button);
            app.waitForScreen(BookActivity.class);
            app.type(R.id.word_searcher_input, "Apple");
            app.click(R.id.word_searcher_submit);
            WordDetailActivity saved = app.waitForScreen(WordDetailActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The screen app.sync() returns must be the same detail screen opened for "Apple", so
            // no other screen was stacked over that word's page.
            assertSame(saved, app.sync());
        }
    }

    /** Reading the book to its last page completes the reading stage on the server when the book is closed, and the reading time is added. */
    @Test
    public void readingToTheLastPageCompletesTheStageOnTheServer() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            // Picking pages 2 through 10 one after another ends on pager item 9, the last page,
            // because page p maps to item p-1.
            for (int page = 2; page <= 10; page++) pickPage(app, page);
            assertEquals(9, pager(viewer).getCurrentItem());
            Thread.sleep(1500); // reading time: the viewer counts it on the wall clock, in whole seconds at the server
            viewer.onBackPressed(); // closes the menu
            viewer.onBackPressed();
            app.waitForScreen(StageChooser.class);
            // Scans the account's books for bid B001 and requires s3c to be 1, the field the
            // wait's label ties to stage 3, and a positive duration. It returns false while the
            // book is missing or not yet updated, so the wait keeps polling.
            app.waitFor("stage 3 done on the server", () -> {
                try {
                    for (JsonElement b : app.account("reader1").getAsJsonArray("books")) {
                        JsonObject book = b.getAsJsonObject();
                        if ("B001".equals(book.get("bid").getAsString())) return book.get("s3c").getAsInt() == 1 && book.get("duration").getAsInt() > 0;
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return false;
            });
        }
    }
}
