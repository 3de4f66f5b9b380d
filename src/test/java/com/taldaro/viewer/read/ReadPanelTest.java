package com.taldaro.viewer.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.util.BookLauncher;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.download.DownloadUtils;
import com.taldaro.downloader.DownloadExecutor;
import com.taldaro.downloader.DownloadStatus;
import com.taldaro.downloader.DownloadTask;
import com.taldaro.session.UserSession;
import com.taldaro.viewer.BookActivity;
import com.taldaro.viewer.R;

import java.io.File;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.taldaro.viewer.view.audio.AudioFragment;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/**
 * Read-aloud from the viewer's menu: the page's audio (ExoPlayer, decoding the book's MP3) plays
 * to its end and the read panel shows it complete.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadPanelTest {

    @Test
    public void thePageIsReadAloudToTheEnd() throws Exception {
        File data = StubServer.copyData(new File("stubs/server/data"));
        StubServer server = StubServer.start(data);
        // A player left by an earlier test runs on a looper that has stopped: start as a new process does.
        ReflectionHelpers.setStaticField(AudioFragment.class, "instance", null);
        try {
            Application app = RuntimeEnvironment.getApplication();
            UserSession.setUserId(app, "reader1");
            UserSession.setLoggedIn(true);
            String url = "http://127.0.0.1:18082/files/B001.zip";
            // as BookDownloadTask prepares the book and the download service installs it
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
            Book book = new Book();
            book.bid = "B001";
            book.title = "Sam's Day";
            book.start_page = 1;
            book.end_page = 10;
            book.set(DownloadDao.getInstance(app).getUserDownload("B001"));

            // as the stage chooser's reading stage opens it
            BookLauncher.openDownloadedBook(app, book, false);
            Intent intent = shadowOf(app).getNextStartedActivity();
            BookActivity viewer = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            viewer.findViewById(R.id.menu_toggle).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            viewer.findViewById(R.id.menu_read).performClick();
            SeekBar progress = viewer.findViewById(R.id.sbProgress);
            ReadPanel panel = viewer.findViewById(R.id.readPanel);
            // 200 while the audio plays, 100 once it has finished
            for (int i = 0; i < 200 && (progress.getProgress() < 1000 || panel.getAudioStatus() != 100); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            assertEquals(1000, progress.getProgress());
            assertEquals(100, panel.getAudioStatus());
        } finally {
            server.stop();
        }
    }
}
