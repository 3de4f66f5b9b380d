/*
 * Checks that a book's notes, bookmarks and last page survive a round trip through the backup
 * JSON. NoteJson.buildBackupJson serialises book NJ-1, and NoteSync.applyRemoteState writes that
 * JSON into book NJ-2 for the same user. The note helper fills every Note field the assertions
 * read, so each of those fields is checked after the restore.
 */
package com.taldaro.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.taldaro.database.BookAnnotationDao;
import com.taldaro.database.BookmarkStore;
import com.taldaro.database.LastPageDao;
import com.taldaro.database.Note;
import com.taldaro.database.NoteDao;
import com.taldaro.session.UserSession;
import com.taldaro.viewer.media.ColorPickerPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {

    /**
     * Builds a note with a fixed position (120, 340), green colour and text taken from the id; for
     * example, id 111 gives "note 111". Book, type, page and answer note id vary per call.
     */
    private static Note note(String bid, long id, int type, int page, int answerNoteId) {
        Note note = new Note();
        note.bookId = bid;
        note.noteId = id;
        note.noteType = type;
        note.page = page;
        note.answerNoteId = answerNoteId;
        note.posX = 120;
        note.posY = 340;
        note.noteText = "note " + id;
        note.noteColor = ColorPickerPage.COLOR_GREEN;
        return note;
    }

    /** A book's notes, bookmarks and last page written to the backup JSON come back the same in another book. */
    @Test
    public void backupJsonRestoresNotesBookmarksAndLastPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.setUserId(app, "sync-user");
        // A type 1 note on page 2 with no answer note, and a type 3 note on page 4 that points at
        // answer note 7; the restored notes are later queried by these types.
        NoteDao.getInstance(app).insertNote(note("NJ-1", 111L, 1, 2, 0));
        NoteDao.getInstance(app).insertNote(note("NJ-1", 222L, 3, 4, 7));
        BookmarkStore.getInstance(app).addBookmark("NJ-1", 2);
        LastPageDao.getInstance(app).savePage("NJ-1", 5);

        JSONObject backup = NoteJson.buildBackupJson(app, "NJ-1", 1000L);
        // The backup is parsed again from its string, so the restore reads serialised JSON rather
        // than the live object. MODE_PRIMARY applies it to a different book id, NJ-2.
        NoteSync.applyRemoteState(app, "sync-user", "NJ-2", new JSONObject(backup.toString()), SyncPrefs.MODE_PRIMARY);

        BookAnnotationDao notes = BookAnnotationDao.getInstance(app);
        // getNotes takes user, book and note type. get(0) needs the restore to have written at
        // least one note of that type, and throws otherwise.
        Note text = notes.getNotes("sync-user", "NJ-2", 1).get(0);
        assertEquals(List.of(111L, 2, 120, 340, "note 111", ColorPickerPage.COLOR_GREEN),
                List.of(text.noteId, text.page, text.posX, text.posY, text.noteText, text.noteColor));
        Note answer = notes.getNotes("sync-user", "NJ-2", 3).get(0);
        assertEquals(List.of(4, 7, "note 222"), List.of(answer.page, answer.answerNoteId, answer.noteText));
        // The restored bookmarks for NJ-2 must be exactly the single page 2.
        assertEquals(new ArrayList<>(List.of(2)), BookmarkStore.getInstance(app).getPages("NJ-2"));
        assertEquals(5, LastPageDao.getInstance(app).getPage("NJ-2"));
    }
}
