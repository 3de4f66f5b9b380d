/*
 * Checks that pen drawings survive the sync layer: DrawingSync.applyDrawings stores a backup's
 * drawings for a downloaded book, and PenJson.buildDrawingJson reads the stored drawings back out
 * as JSON. Both tests start from signedInWithBook, which sets the user and saves a download
 * record. Each test then compares the rebuilt drawings array with the expected array as serialised
 * strings, so pages, lines, keys and point strings must all come back in the same order.
 */
package com.taldaro.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.session.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawingSyncTest {

    /**
     * Takes Robolectric's application and sets the user id that the tests later pass to
     * applyDrawings. It also saves a DownloadItem for book PJ-1, so the book is in DownloadDao
     * before any drawings are applied. The title repeats the id and the author is a dash; the
     * tests refer only to bookId.
     */
    private static Application signedInWithBook() {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.setUserId(app, "pen-user");
        DownloadItem book = new DownloadItem();
        book.bookId = "PJ-1";
        book.title = "PJ-1";
        book.author = "-";
        book.xml = "http://127.0.0.1:18082/files/PJ-1.zip";
        DownloadDao.getInstance(app).saveDownload(book);
        return app;
    }

    /** Drawings restored from the backup JSON are written back to the same JSON. */
    @Test
    public void drawingJsonRoundTrip() throws Exception {
        Application app = signedInWithBook();
        // One page, page 2, with three lines that differ in colour, type and thickness; each path
        // point is an "x,y" string.
        String drawings = "[{\"page\":2,\"lines\":["
                + "{\"color\":\"blue\",\"type\":\"pen\",\"thick\":3,\"paths\":[\"44,55\",\"55,66\",\"77,99\"]},"
                + "{\"color\":\"red\",\"type\":\"pen\",\"thick\":7,\"paths\":[\"10,10\",\"20,20\",\"30,30\"]},"
                + "{\"color\":\"yellow\",\"type\":\"highlight\",\"thick\":3,\"paths\":[\"5,5\",\"50,5\",\"90,5\"]}]}]";

        // Applied in MODE_PRIMARY at timestamp 1000. The backup is then built with timestamp 2000,
        // which the assertion never reads because it compares only the drawings array.
        DrawingSync.applyDrawings(app, "pen-user", "PJ-1",
                new JSONObject("{\"timestamp\":1000,\"drawings\":" + drawings + "}"), SyncPrefs.MODE_PRIMARY, false);
        JSONObject backup = PenJson.buildDrawingJson(app, "PJ-1", 2000L);

        // Both sides go through JSONArray.toString, so the expected text is normalised the same
        // way as the rebuilt text.
        assertEquals(new org.json.JSONArray(drawings).toString(), backup.getJSONArray("drawings").toString());
    }

    /** A merge keeps the pages drawn here and adds the backup's other pages. */
    @Test
    public void mergeKeepsTheLocalPages() throws Exception {
        Application app = signedInWithBook();
        // Page 2 as drawn on this device: a single blue pen line.
        String local = "{\"page\":2,\"lines\":[{\"color\":\"blue\",\"type\":\"pen\",\"thick\":3,\"paths\":[\"44,55\",\"55,66\",\"77,99\"]}]}";
        String page3 = "{\"page\":3,\"lines\":[{\"color\":\"red\",\"type\":\"pen\",\"thick\":7,\"paths\":[\"10,10\",\"20,20\",\"30,30\"]}]}";
        DrawingSync.applyDrawings(app, "pen-user", "PJ-1",
                new JSONObject("{\"timestamp\":1000,\"drawings\":[" + local + "]}"), SyncPrefs.MODE_PRIMARY, false);
        // The remote copy of page 2 differs only in colour (red), so the result shows which side's
        // page 2 survived.
        String remote2 = local.replace("blue", "red");
        // The remote state is older (timestamp 500 against the local 1000) and adds page 3. After
        // MODE_MERGE the expected result is the local page 2 unchanged, followed by the remote
        // page 3, in that order.
        DrawingSync.applyDrawings(app, "pen-user", "PJ-1",
                new JSONObject("{\"timestamp\":500,\"drawings\":[" + remote2 + "," + page3 + "]}"), SyncPrefs.MODE_MERGE, false);

        assertEquals(new org.json.JSONArray("[" + local + "," + page3 + "]").toString(),
                PenJson.buildDrawingJson(app, "PJ-1", 2000L).getJSONArray("drawings").toString());
    }
}
