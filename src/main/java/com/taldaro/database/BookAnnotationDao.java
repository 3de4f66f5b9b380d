/*
 * Stores and loads one user's per-book annotations in three SQLite tables: bookmarked pages, quiz
 * answers and notes. Each replace method runs one transaction that deletes the matching rows and
 * then passes the new records, 450 at a time, to private insert builders. Each builder sends one
 * INSERT ... SELECT ... UNION SELECT statement per batch. The fill and get methods query the same
 * tables ordered by page, and either fill a map the caller supplies or return a new list. Runtime
 * failures are printed and swallowed, so callers get partial or empty results instead of an
 * exception.
 */
package com.taldaro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class BookAnnotationDao extends BaseDbHelper {
    /**
     * Built lazily; volatile so the double-checked locking in getInstance hands other threads a
     * fully built object.
     */
    private static volatile BookAnnotationDao instance;

    /**
     * Spacing between pages in pageKey; quiz indexes from 0 to 9999 keep keys distinct.
     */
    private static final int pageKeyMultiplier = 10000;

    /**
     * Selectors for columnsFor, one per table: bookmarked, notes and answered.
     */
    private static final int bookmarkType = 1;
    private static final int noteType = 2;
    private static final int quizType = 3;

    private BookAnnotationDao(Context context) {
        super(context);
    }

    /**
     * Only the context given on the first call is used; later calls get the same instance whatever
     * context they pass.
     */
    public static BookAnnotationDao getInstance(Context context) {
        if (instance == null) {
            synchronized (BookAnnotationDao.class) {
                if (instance == null) {
                    instance = new BookAnnotationDao(context);
                }
            }
        }

        return instance;
    }

    /**
     * Readers depend on these lists: fillBookmarks reads column 0 as the page, while Note and
     * QuizAnswer are built from the wider lists. An unknown type gives null.
     */
    private static String[] columnsFor(int type) {
        switch (type) {
            case bookmarkType:
                return new String[]{ "page" };

            case noteType:
                return new String[] {
                        "bid", "page",
                        "note_id", "pos_x", "pos_y", "size_w", "size_h", "answer_note_id",
                        "note_type", "note_text", "note_color", "record_path", "record_synced"
                };

            case quizType:
                return new String[] {
                        "bid", "page",
                        "quiz_index", "quiz_answer", "quiz_result"
                };

            default:
                return null;
        }
    }

    /**
     * Doubles single quotes so the value fits inside a '...' literal, e.g. O'Neil becomes O''Neil.
     * A null comes back as null, which StringBuilder then appends as the four letters null.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one statement for the whole batch: the INSERT header, then one SELECT of constants
     * per page joined with UNION. Null or empty input does nothing, and the batching loops rely on
     * that. It runs in whatever transaction the caller opened. SQL errors reach the caller as
     * runtime exceptions.
     */
    private void insertBookmarks(String uid, String bid, int[] pages) throws RuntimeException {
        if (pages == null || pages.length <= 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();

        sql.append("INSERT INTO ").append(DatabaseKeys.quote("bookmarked")).append(" ")
                .append("(").append("uid").append(", ").append("bid").append(", ").append("page").append(") ");

        // Every term starts with UNION, so the loop needs no first-item check; the leading one is
        // removed below. Because UNION drops duplicate rows, a page listed twice is stored once.
        for (int page : pages) {

            sql.append("UNION SELECT '").append(escape(uid)).append("', '")
                    .append(escape(bid)).append("', ").append(page).append(" ");
        }

        // Removing only the first UNION yields INSERT ... SELECT ... UNION SELECT ..., e.g. pages
        // {4, 9} give SELECT 'u', 'b', 4 UNION SELECT 'u', 'b', 9.
        String query = sql.toString().replaceFirst("UNION ", "");

        SQLiteDatabase db = getDatabase();

        db.execSQL(query);
    }

    private void insertAnswers(String uid, QuizAnswer[] answers) throws RuntimeException {
        if (answers == null || answers.length <= 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();

        sql.append("INSERT INTO ").append(DatabaseKeys.quote("answered")).append(" ")
                .append("(").append("uid").append(", ").append("bid").append(", ").append("page").append(", ")
                .append("quiz_index").append(", ").append("quiz_answer").append(", ").append("quiz_result").append(") ");

        // Each answer supplies its own book id; the result is written as 1 or 0.
        for (QuizAnswer a : answers) {

            sql.append("UNION SELECT '").append(escape(uid)).append("', '")
                    .append(escape(a.bookId)).append("', ").append(a.page).append(", ").append(a.quizIndex)
                    .append(", ").append(DatabaseKeys.quote(DatabaseKeys.escapeQuotes(a.quizAnswer)))
                    .append(", ").append(a.quizResult ? 1 : 0).append(" ");
        }

        String query = sql.toString().replaceFirst("UNION ", "");

        SQLiteDatabase db = getDatabase();

        db.execSQL(query);
    }

    private void insertNotes(String uid, Note[] notes) throws RuntimeException {
        if (notes == null || notes.length <= 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();

        // Values are matched to these columns by position, so this order must match the value
        // order in the loop below.
        sql.append("INSERT INTO ").append(DatabaseKeys.quote("notes")).append(" ")
                .append("(").append("uid").append(", ").append("bid").append(", ").append("page").append(", ")
                .append("note_id").append(", ").append("answer_note_id").append(", ")
                .append("pos_x").append(", ").append("pos_y").append(", ")
                .append("size_w").append(", ").append("size_h").append(", ")
                .append("note_type").append(", ").append("note_text").append(", ")
                .append("record_path").append(", ").append("record_synced").append(", ")
                .append("note_color").append(") ");

        for (Note a : notes) {

            // The book id comes from each note, not from a parameter; record_synced is written as
            // 1 or 0.
            sql.append("UNION SELECT '").append(escape(uid)).append("', '")
                    .append(escape(a.bookId)).append("', ").append(a.page).append(", ").append(a.noteId).append(", ")
                    .append(a.answerNoteId).append(", ").append(a.posX).append(", ").append(a.posY).append(", ")
                    .append(a.sizeW).append(", ").append(a.sizeH).append(", ")
                    .append(a.noteType).append(", ").append(DatabaseKeys.quote(DatabaseKeys.escapeQuotes(a.noteText))).append(", ")
                    .append(DatabaseKeys.quote(escape(a.recordPath))).append(", ").append(a.recordSynced ? 1 : 0).append(", ")
                    .append(a.noteColor).append(" ");
        }

        String query = sql.toString().replaceFirst("UNION ", "");

        SQLiteDatabase db = getDatabase();

        db.execSQL(query);
    }

    /**
     * Packs page and quiz index into one int, e.g. page 12 with index 3 gives 120003. An index of
     * 10000 or more collides with the next page's keys, and from page 214749 on the product passes
     * Integer.MAX_VALUE and wraps.
     */
    public static int pageKey(int page, int quizIndex) {
        return page * pageKeyMultiplier + quizIndex;
    }

    /**
     * Adds to the caller's map without clearing it, keyed by getPageNoteKey. Rows arrive in page
     * order, so a later row with the same key replaces an earlier one. After an error the map
     * keeps whatever was added before it.
     */
    public void fillNoteMap(String uid, String bid, int type, LongSparseArray<Note> noteMap) {
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query("notes", columnsFor(noteType), SqlWhere.forUserBookNoteType(uid, bid, type),
                    null, null, null, "page");

            while (c != null && c.moveToNext()) {
                Note n = new Note(c);
                noteMap.put(n.getPageNoteKey(), n);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Keys answers with pageKey, so one answer per page and quiz index survives; entries already
     * in the map under other keys stay.
     */
    public void fillAnswers(String uid, String bid, SparseArray<QuizAnswer> answerMap) {
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query("answered", columnsFor(quizType), SqlWhere.forUserBookRecords(uid, bid),
                    null, null, null, "page");

            while (c != null && c.moveToNext()) {
                QuizAnswer a = new QuizAnswer(c);
                answerMap.put(BookAnnotationDao.pageKey(a.page, a.quizIndex), a);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The DISTINCT query on the single page column marks each bookmarked page true once.
     */
    public void fillBookmarks(String uid, String bid, SparseBooleanArray bookmarks) {
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query(true, "bookmarked", columnsFor(bookmarkType),
                    SqlWhere.forUserBookRecords(uid, bid), null, null, null, "page", null);

            while (c != null && c.moveToNext()) {
                bookmarks.put(c.getInt(0), true);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Same query as fillNoteMap but keyed by note id, so notes sharing an id on different pages
     * collapse into the last one read.
     */
    public void fillNoteMapById(String uid, String bid, int type, LongSparseArray<Note> noteMap) {
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query("notes", columnsFor(noteType), SqlWhere.forUserBookNoteType(uid, bid, type),
                    null, null, null, "page");

            while (c != null && c.moveToNext()) {
                Note n = new Note(c);
                noteMap.put(n.noteId, n);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }
    }

    // Only notes whose record is synced.
    public void fillNoteMapByColumn(String uid, String bid, int type, LongSparseArray<Note> noteMap) {
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query("notes", columnsFor(noteType),
                    SqlWhere.forUserBookSyncedNotes(uid, bid, type),
                    null, null, null, "page");

            // The key is read straight from the cursor's note_id column instead of from the built
            // Note.
            while (c != null && c.moveToNext()) {
                Note n = new Note(c);
                noteMap.put(c.getLong(c.getColumnIndex("note_id")), n);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Never returns null: after an error the list holds the rows read before it, possibly none.
     */
    public ArrayList<Note> getNotes(String uid, String bid, int type) {
        ArrayList<Note> notes = new ArrayList<Note>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query("notes", columnsFor(noteType), SqlWhere.forUserBookNoteType(uid, bid, type),
                    null, null, null, "page");

            while (c != null && c.moveToNext()) {
                notes.add(new Note(c));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return notes;
    }

    /**
     * Same as getNotes, limited to rows with record_synced=1.
     */
    public ArrayList<Note> getSyncedNotes(String uid, String bid, int type) {
        ArrayList<Note> notes = new ArrayList<Note>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getDatabase();

            c = db.query("notes", columnsFor(noteType),
                    SqlWhere.forUserBookSyncedNotes(uid, bid, type),
                    null, null, null, "page");

            while (c != null && c.moveToNext()) {
                notes.add(new Note(c));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return notes;
    }

    /**
     * Deletes every note of this type for the user and book, then inserts the given notes in the
     * same transaction. If an insert throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back the delete too, so the old notes remain. The error is only
     * printed.
     */
    public void replaceNotes(String uid, String bid, int type, Note[] notes) {
        SQLiteDatabase db = getDatabase();

        try {
            db.beginTransaction();

            db.delete("notes", SqlWhere.forUserBookNoteType(uid, bid, type), null);

            if (notes != null && notes.length > 0) {
                int size = 450;

                // Batches of 450: 1000 notes give totalBulks 2 and slices 0-450, 450-900 and
                // 900-1000. subarray clamps the end to the array length. When the length is an
                // exact multiple, e.g. 450, the extra last slice is empty and insertNotes skips
                // it.
                int totalBulks = notes.length / size;

                for (int i = 0; i <= totalBulks; ++i) {
                    int from = size * i;
                    int to = from + size;

                    insertNotes(uid, ArrayUtils.subarray(notes, from, to));
                }
            }

            db.setTransactionSuccessful();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same delete-then-insert transaction as replaceNotes, covering all quiz answers of the user
     * and book.
     */
    public void replaceAnswers(String uid, String bid, QuizAnswer[] answers) {
        SQLiteDatabase db = getDatabase();

        try {
            db.beginTransaction();

            db.delete("answered", SqlWhere.forUserBookRecords(uid, bid), null);

            if (answers != null && answers.length > 0) {
                int size = 450;

                int totalBulks = answers.length / size;

                for (int i = 0; i <= totalBulks; ++i) {
                    int from = size * i;
                    int to = from + size;

                    insertAnswers(uid, ArrayUtils.subarray(answers, from, to));
                }
            }

            db.setTransactionSuccessful();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same pattern for bookmarks; every page row takes the bid passed here.
     */
    public void replaceBookmarks(String uid, String bid, int[] pages) {
        SQLiteDatabase db = getDatabase();

        try {
            db.beginTransaction();

            db.delete("bookmarked", SqlWhere.forUserBookRecords(uid, bid), null);

            if (pages != null && pages.length > 0) {
                int size = 450;

                int totalBulks = pages.length / size;

                for (int i = 0; i <= totalBulks; ++i) {
                    int from = size * i;
                    int to = from + size;

                    insertBookmarks(uid, bid, ArrayUtils.subarray(pages, from, to));
                }
            }

            db.setTransactionSuccessful();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Behaves exactly like replaceNotes, with the same delete filter and the same batched inserts.
     */
    public void replaceNotesOfType(String uid, String bid, int type, Note[] notes) {
        SQLiteDatabase db = getDatabase();

        try {
            db.beginTransaction();

            db.delete("notes", SqlWhere.forUserBookNoteType(uid, bid, type), null);

            if (notes != null && notes.length > 0) {
                int size = 450;

                int totalBulks = notes.length / size;

                for (int i = 0; i <= totalBulks; ++i) {
                    int from = size * i;
                    int to = from + size;

                    insertNotes(uid, ArrayUtils.subarray(notes, from, to));
                }
            }

            db.setTransactionSuccessful();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only rows with record_synced=1 are removed first; unsynced notes of the type stay, and the
     * new notes are added beside them.
     */
    public void replaceSyncedNotes(String uid, String bid, int type, Note[] notes) {
        SQLiteDatabase db = getDatabase();

        try {
            db.beginTransaction();

            // Removes the synced notes of this type.
            db.delete("notes", SqlWhere.forUserBookSyncedNotes(uid, bid, type), null);

            if (notes != null && notes.length > 0) {
                int size = 450;

                int totalBulks = notes.length / size;

                for (int i = 0; i <= totalBulks; ++i) {
                    int from = size * i;
                    int to = from + size;

                    insertNotes(uid, ArrayUtils.subarray(notes, from, to));
                }
            }

            db.setTransactionSuccessful();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
