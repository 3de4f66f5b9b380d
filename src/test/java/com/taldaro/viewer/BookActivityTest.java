package com.taldaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.util.BookLauncher;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.download.DownloadUtils;
import com.taldaro.downloader.DownloadExecutor;
import com.taldaro.downloader.DownloadStatus;
import com.taldaro.downloader.DownloadTask;
import com.taldaro.session.UserSession;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.thumbnail.ThumbnailActivity;

import java.io.File;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.StubServer;

/**
 * Reading an installed book: the viewer opens it at its first page, pages turn, and the page
 * reached is where the book opens next time.
 */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    private StubServer server;
    private Application app;
    private Book book;

    @Before
    public void installBook() throws Exception {
        File data = StubServer.copyData(new File("stubs/server/data"));
        // Other test runs on this machine may hold the server's ports for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(data);
            } catch (IllegalStateException e) {
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
        app = RuntimeEnvironment.getApplication();
        UserSession.setUserId(app, "reader1");
        UserSession.setLoggedIn(true);
        String url = "http://127.0.0.1:18082/files/B001.zip";
        // as BookDownloadTask prepares a book, and the download service runs it
        DownloadItem item = new DownloadItem();
        item.bookId = "B001";
        item.bookIdHash = item.bookId.hashCode();
        item.title = "Sam's Day";
        item.author = "Stub Writer";
        item.status = DownloadStatus.STATUS_REQUESTED;
        item.xml = url;
        item.xmlIsZip = true;
        item.fileList = new LinkedList<>(List.of(url));
        item.totalSize = DownloadUtils.remoteLength(url);
        DownloadDao.getInstance(app).saveDownload(item);
        DownloadExecutor executor = new DownloadExecutor(null);
        executor.execute(new DownloadTask(app, item));
        executor.shutdown();
        assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));

        book = new Book();
        book.bid = "B001";
        book.title = "Sam's Day";
        book.start_page = 1;
        book.end_page = 10;
        book.set(DownloadDao.getInstance(app).getUserDownload("B001"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the book as the stage chooser's reading stage does. */
    private ActivityController<BookActivity> open() {
        BookLauncher.openDownloadedBook(app, book, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<BookActivity> viewer = Robolectric.buildActivity(BookActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return viewer;
    }

    /** A finger drawn across the screen between two fractions of its width. */
    private static void swipe(View screen, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = screen.getHeight() / 2f;
        float from = screen.getWidth() * fromX;
        float to = screen.getWidth() * toX;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pagesTurnAndTheLastPageReadIsKept() {
        ActivityController<BookActivity> viewer = open();
        ViewPager pager = viewer.get().findViewById(R.id.PAGE_CONTROLLER);
        assertNotNull(pager);
        assertEquals(0, pager.getCurrentItem());
        ImageView page = pager.findViewById(R.id.IMAGE_SINGLE);
        assertNotNull(page.getDrawable());

        View screen = viewer.get().getWindow().getDecorView();
        // There is no page before the first.
        swipe(screen, 0.1f, 0.9f);
        assertEquals(0, pager.getCurrentItem());
        swipe(screen, 0.9f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, PageCache.getInstance(app).getCurrentPage());
        viewer.pause().stop().destroy();

        viewer = open();
        pager = viewer.get().findViewById(R.id.PAGE_CONTROLLER);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPageChosenAmongTheThumbnailsIsShown() {
        ActivityController<BookActivity> viewer = open();
        ViewPager pager = viewer.get().findViewById(R.id.PAGE_CONTROLLER);
        viewer.get().findViewById(com.taldaro.viewer.R.id.menu_toggle).performClick();
        viewer.get().findViewById(com.taldaro.viewer.R.id.menu_memo).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<ThumbnailActivity> thumbnails = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = thumbnails.get().findViewById(com.taldaro.viewer.R.id.thumbnail_grid);
        // Cell 0 holds the book's title; cell n shows page n - 1.
        grid.findViewHolderForAdapterPosition(2).itemView
                .findViewById(com.taldaro.viewer.R.id.thumbnail_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(thumbnails.get().isFinishing());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, PageCache.getInstance(app).getCurrentPage());
    }
}
