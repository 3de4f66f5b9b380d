/*
 * Starts the stub server on a copy of its data and stores a download record for book B002, as
 * BookDownloadTask would. It writes the first half of the archive where the book's files go, then
 * runs a DownloadTask on a DownloadExecutor. It then checks that the download finished and that
 * the archive was unpacked into that folder and removed. The server is stopped in the finally
 * block even if an assertion fails.
 */
package com.taldaro.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taldaro.StoragePaths;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.download.DownloadUtils;
import com.taldaro.session.UserSession;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * A book archive whose download was cut off halfway is resumed by the download service's executor and ends up
     * unpacked in the folder the viewer opens.
     */
    @Test
    public void interruptedDownloadResumesAndInstallsWhereTheViewerLooks() throws Exception {
        // The server runs on a copy of the stub data folder.
        StubServer server = StubServer.start(StubServer.copyData(new File("stubs/server/data")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            UserSession.setUserId(app, "install-user");
            String url = "http://127.0.0.1:18082/files/B002.zip";
            // as BookDownloadTask prepares a book
            DownloadItem item = new DownloadItem();
            item.bookId = "B002";
            // The bookIdHash field is set to the id's String.hashCode.
            item.bookIdHash = item.bookId.hashCode();
            item.title = "B002";
            item.author = "-";
            item.status = DownloadStatus.STATUS_REQUESTED;
            item.xml = url;
            item.xmlIsZip = true;
            item.fileList = new LinkedList<>(List.of(url));
            // The total size is the server's reported length for the archive, so a resumed
            // download can tell when it has everything.
            item.totalSize = DownloadUtils.remoteLength(url);
            DownloadDao.getInstance(app).saveDownload(item);
            byte[] zip = new URL(url).openStream().readAllBytes();
            // The folder given by StoragePaths.buildItemPath is the one both the download and this
            // test's file checks use.
            File book = new File(StoragePaths.buildItemPath(0, "B002", url));
            book.mkdirs();
            // Writes the first half of the archive, for example 500 of 1000 bytes, so the task has
            // a partial file to resume from.
            Files.write(new File(book, "B002.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));

            DownloadExecutor executor = new DownloadExecutor(null);
            // The executor is built with null and given a single DownloadTask for the stored item.
            executor.execute(new DownloadTask(app, item));
            executor.shutdown();
            // shutdown lets the queued task finish, and awaitTermination waits up to 60 seconds.
            // The assertion fails if the task is still running by then.
            assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));

            // The stored status must reach STATUS_COMPLETE, which means the download and the
            // unpacking both ran.
            assertEquals(DownloadStatus.STATUS_COMPLETE, DownloadDao.getInstance(app).getUserDownload("B002").status);
            assertTrue(new File(book, "info/content.ipf").isFile());
            assertTrue(new File(book, "thumbnail/t_0001.ipf").isFile());
            byte[] page = Files.readAllBytes(new File(book, "img/0001.ipf").toPath());
            // The first 10 bytes of an unpacked page read "iportfolio", which shows the file came
            // whole out of the archive.
            assertEquals("iportfolio", new String(page, 0, 10, StandardCharsets.US_ASCII));
            // The archive is deleted once it has been unpacked.
            assertFalse(new File(book, "B002.zip").exists());
        } finally {
            server.stop();
        }
    }
}
