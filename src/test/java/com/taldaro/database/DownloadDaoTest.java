/*
 * Tests DownloadDao for a fixed user. The first test saves three downloads in different states and
 * runs the application's onCreate again, then checks that each state is settled as on a cold
 * start. The second test checks that the remaining file list and the byte count saved for a
 * partial download come back intact. The helper book builds a requested download whose file list
 * holds the book's archive URL followed by a "_rev" archive URL.
 */
package com.taldaro.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.taldaro.downloader.DownloadStatus;
import com.taldaro.session.UserSession;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDaoTest {

    private static DownloadItem book(String bid) {
        DownloadItem item = new DownloadItem();
        item.bookId = bid;
        item.title = bid;
        item.author = "-";
        item.status = DownloadStatus.STATUS_REQUESTED;
        item.xml = "http://127.0.0.1:18082/files/" + bid + ".zip";
        // The list is a LinkedList so that a test can remove its head, as a finished file would be
        // taken off.
        item.fileList = new LinkedList<>(List.of(item.xml, "http://127.0.0.1:18082/files/" + bid + "_rev.zip"));
        return item;
    }

    private static int status(DownloadDao dao, String bid) {
        // getUserDownload looks the book up under the user id set in UserSession.
        return dao.getUserDownload(bid).status;
    }

    /** On app start, downloads cut off while downloading get status 5 and cut off while unpacking 10; others stay. */
    @Test
    public void appStartSettlesInterruptedDownloadsByStatus() {
        Application app = RuntimeEnvironment.getApplication();
        // The DAO reads and writes downloads under the current session's user, so the id is set
        // before any call.
        UserSession.setUserId(app, "dao-user");
        DownloadDao dao = DownloadDao.getInstance(app);
        for (String bid : new String[]{"DL-A", "DL-B", "DL-C"}) {
            dao.saveDownload(book(bid));
        }
        dao.setStatus("DL-A", DownloadStatus.STATUS_DOWNLOADING);
        dao.setStatus("DL-B", DownloadStatus.STATUS_UNPACKING);
        dao.setStatus("DL-C", DownloadStatus.STATUS_COMPLETE);

        // Of the three, only DL-A is in the downloading state before the restart.
        assertEquals(1, dao.getDownloadsByCategory(DownloadStatus.STATUS_DOWNLOADING).size());

        // Calling onCreate again re-runs the start-up pass that settles downloads left in
        // progress.
        app.onCreate();

        // Downloading becomes STATUS_FAILED, unpacking becomes STATUS_DONE, and complete stays
        // unchanged.
        assertEquals(DownloadStatus.STATUS_FAILED, status(dao, "DL-A"));
        assertEquals(DownloadStatus.STATUS_DONE, status(dao, "DL-B"));
        assertEquals(DownloadStatus.STATUS_COMPLETE, status(dao, "DL-C"));
    }

    /** What is left to fetch and the bytes so far survive, so a later run resumes there. */
    @Test
    public void remainingFilesAreKeptForResume() {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.setUserId(app, "dao-user");
        DownloadDao dao = DownloadDao.getInstance(app);
        DownloadItem item = book("DL-R");
        dao.saveDownload(item);
        // Drops the first URL, the archive, leaving only the "_rev" archive still to fetch.
        item.fileList.remove();
        // Saves the shortened list together with 1234 bytes downloaded so far.
        dao.saveFileList("DL-R", item.fileList, 1234);

        DownloadItem stored = dao.getUserDownload("DL-R");
        assertEquals(List.of("http://127.0.0.1:18082/files/DL-R_rev.zip"), List.copyOf(stored.fileList));
        assertEquals(1234, stored.downloaded);
        // book() never sets xmlIsZip, yet the stored item reads back with it true.
        assertEquals(true, stored.xmlIsZip);
    }
}
