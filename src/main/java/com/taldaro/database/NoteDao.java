/*
 * Reads and writes notes in the notes table through a single process-wide instance that shares
 * BaseDbHelper's database handle. Each public method builds a SqlWhere clause from the book, page,
 * note id or answer note id, adding the session's user id when someone is logged in. It then
 * passes that clause to a private query helper or to an inherited insert, update or delete helper.
 * Rows become Note objects built from noteColumns, or PageNote summaries built from page and text.
 * Position and text updates run on new threads and return before the write happens.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldaro.session.UserSession;

import java.util.ArrayList;

public class NoteDao extends BaseDbHelper {
  // singleton instance
  private static volatile NoteDao instance;

  /* =======================================================================================
   * Instance creation
   * ======================================================================================= */
  private NoteDao(Context context) {
    super(context);
    this.context = context;
    // Must be set here because inherited helpers such as hasRows and deleteWhere read table, even
    // though the private queries name notes directly.
    this.table = "notes";
  }

  /**
   * Same double-checked singleton as LastPageDao: the first caller's context is kept, and later
   * arguments are ignored.
   */
  public static NoteDao getInstance(Context context) {
    if (instance == null) {
      synchronized (NoteDao.class) {
        if (instance == null) {
          instance = new NoteDao(context);
        }
      }
    }
    return instance;
  }

  /* =======================================================================================
   * Private helpers / hooks
   * ======================================================================================= */
  private Note getNote(String where) {
    Note note = null;
    Cursor cursor = null;
    try {
      // Only the first match becomes a Note; null means there was no row or the query failed.
      cursor = getDatabase().query("notes", noteColumns(), where, null, null, null, null);
      if (cursor != null && cursor.moveToNext()) {
        note = new Note(cursor);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(cursor);
    }
    return note;
  }

  private ArrayList<PageNote> queryNoteSummaries(String where) {
    ArrayList<PageNote> result = new ArrayList<>();
    Cursor c = null;
    try {
      String[] columns = new String[] {"page", "note_text"};
      String groupBy = null;
      // Sorting by page keeps summaries in page order, and each PageNote is built from only the
      // page and note_text columns.
      String orderBy = "page";
      c = getDatabase().query("notes", columns, where, null, groupBy, null, orderBy);
      while (c != null && c.moveToNext()) {
        result.add(new PageNote(c));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(c);
    }
    return result;
  }

  private ArrayList<Note> queryNotes(String where) {
    ArrayList<Note> result = new ArrayList<>();
    Cursor c = null;
    try {
      c = getDatabase().query("notes", noteColumns(), where, null, null, null, null);
      while (c != null && c.moveToNext()) {
        result.add(new Note(c));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(c);
    }
    return result;
  }

  // Helper to get all columns for notes query
  private String[] noteColumns() {
    // Builds a new array on each call, listing the columns a Note is read from; uid is not among
    // them.
    return new String[] {
            "bid",
            "page",
            "note_id",
            "pos_x",
            "pos_y",
            "size_w",
            "size_h",
            "note_type",
            "note_text",
            "answer_note_id",
            "note_color",
            "record_path",
            "record_synced"
    };
  }

  /**
   * Changes only the two position columns; every other field of the note keeps its value.
   */
  private void updatePosition(int x, int y, String where) {
    ContentValues v = new ContentValues();
    v.put("pos_x", Integer.valueOf(x));
    v.put("pos_y", Integer.valueOf(y));
    updateValues(where, v);
  }

  private void updateText(String note, int color, String where) {
    ContentValues v = new ContentValues();
    v.put("note_text", note);
    v.put("note_color", Integer.valueOf(color));
    updateValues(where, v);
  }

  /**
   * Runs the same distinct page query as the inherited queryPages over table, returning each page
   * once.
   */
  protected ArrayList<Integer> queryPages2(String where) {
    ArrayList<Integer> result = new ArrayList<>();
    Cursor c = null;
    try {
      String DISTINCT_COLUMN = "page";

      String[] columns =
              new String[] {
                      DISTINCT_COLUMN,
              };
      String groupBy = null;
      String orderBy = null;
      c =
              getDatabase()
                      .query(true, table, columns, where, null, groupBy, null, orderBy, null);
      while (c != null && c.moveToNext()) {
        result.add(Integer.valueOf(c.getInt(0)));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(c);
    }
    return result;
  }

  /* =======================================================================================
   * Public API
   * ======================================================================================= */

  public ArrayList<Note> getAllNotes() {
    // A null clause selects every row in notes, across all users and books.
    return queryNotes(null);
  }

  public int countNotes(String bid, int page) {
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookSyncedNotes(UserSession.getUserId(context), bid, page);
    } else {
      where = SqlWhere.forBookSyncedNotes(bid, page);
    }
    Cursor c = null;
    int result = 0;
    try {
      // The count comes from getCount on a full-column query; the clause is built by the SqlWhere
      // synced-notes builders.
      c = getDatabase().query("notes", noteColumns(), where, null, null, null, null);
      if (c != null) {
        result = c.getCount();
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(c);
    }
    return result;
  }

  public void deleteNote(String bid, long noteId) {
    if (UserSession.isLoggedIn()) {
      deleteWhere(SqlWhere.forUserBookNote(UserSession.getUserId(context), bid, noteId));
    } else {
      deleteWhere(SqlWhere.forBookNote(bid, noteId));
    }
  }

  public Note getNote(String bid, int page, int answerNoteId) {
    Note n;
    if (UserSession.isLoggedIn()) {
      n = getNote(SqlWhere.forUserAnswerNote(UserSession.getUserId(context), bid, page, answerNoteId));
    } else {
      n = getNote(SqlWhere.forAnswerNote(bid, page, answerNoteId));
    }
    return n;
  }

  public String getRecordPath(String bid, int page, long noteId) {
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookNoteById(UserSession.getUserId(context), bid, page, noteId);
    } else {
      where = SqlWhere.forBookNoteById(bid, page, noteId);
    }
    String result = null;
    Cursor c = null;
    try {
      c = getDatabase().query("notes", noteColumns(), where, null, null, null, null);
      if (c != null && c.moveToNext()) {
        // The column index is looked up by name, which works because noteColumns includes
        // record_path; a stored NULL also comes back as null.
        result = c.getString(c.getColumnIndex("record_path"));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      closeCursor(c);
    }
    return result;
  }

  public boolean insertNote(Note note) {
    ContentValues v = note.toContentValues();
    if (UserSession.isLoggedIn()) {
      // The uid is added here rather than by Note, so a note inserted without a session keeps uid
      // NULL.
      v.put("uid", UserSession.getUserId(context));
    }
    return insertValues(v);
  }

  public boolean hasNote(String bid, int page, int answerNoteId) {
    boolean result = false;
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserAnswerNote(UserSession.getUserId(context), bid, page, answerNoteId);
    } else {
      where = SqlWhere.forAnswerNote(bid, page, answerNoteId);
    }
    // True when the clause built from page and answerNoteId matches a row; a failed query also
    // gives false.
    result = hasRows(where);
    return result;
  }

  public boolean hasNoteById(String bid, long noteId) {
    boolean result;
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookNote(UserSession.getUserId(context), bid, noteId);
    } else {
      where = SqlWhere.forBookNote(bid, noteId);
    }
    result = hasRows(where);
    return result;
  }

  /**
   * noteTypes is passed whole to SqlWhere, and each matching page appears only once in the result.
   */
  public ArrayList<Integer> getNotePages(String bid, int[] noteTypes) {
    ArrayList<Integer> minorPages;
    if (UserSession.isLoggedIn()) {
      String where = SqlWhere.forUserBookNoteTypes(UserSession.getUserId(context), bid, noteTypes);
      minorPages = queryPages2(where);
    } else {
      String where = SqlWhere.forBookNoteTypes(bid, noteTypes);
      minorPages = queryPages2(where);
    }
    return minorPages;
  }

  /**
   * keyword and type go straight into the SqlWhere search clause; results come back sorted by
   * page.
   */
  public ArrayList<PageNote> getNoteSummaries(String bid, String keyword, int type) {
    if (UserSession.isLoggedIn()) {
      String where = SqlWhere.forUserNoteSearch(UserSession.getUserId(context), bid, keyword, type);
      return queryNoteSummaries(where);
    } else {
      String where = SqlWhere.forBookNoteSearch(bid, keyword, type);
      return queryNoteSummaries(where);
    }
  }

  /**
   * Returns full Note objects for every matching row on the page, or an empty list.
   */
  public ArrayList<Note> getNotesForPage(String bid, int page) {
    if (UserSession.isLoggedIn()) {
      String where = SqlWhere.forUserBookPage(UserSession.getUserId(context), bid, page);
      return queryNotes(where);
    } else {
      String where = SqlWhere.forBookPage(bid, page);
      return queryNotes(where);
    }
  }

  public void setRecordPath(String bid, long noteId, String path) {
    ContentValues values = new ContentValues();
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookNote(UserSession.getUserId(context), bid, noteId);
    } else {
      where = SqlWhere.forBookNote(bid, noteId);
    }
    values.put("record_path", path);
    updateValues(where, values);
  }

  public void updatePositionAsync(String bid, long noteId, int x, int y) {
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookNote(UserSession.getUserId(context), bid, noteId);
    } else {
      where = SqlWhere.forBookNote(bid, noteId);
    }
    // The clause is built on the calling thread, so the login state at call time decides which row
    // changes. The thread only writes; callers get no result or completion signal, and failures
    // are only printed by updateValues.
    new Thread(
            () -> {
              updatePosition(x, y, where);
            })
            .start();
  }

  public void setRecordSynced(String bid, long noteId, boolean synced) {
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookNote(UserSession.getUserId(context), bid, noteId);
    } else {
      where = SqlWhere.forBookNote(bid, noteId);
    }
    ContentValues values = new ContentValues();
    // ContentValues stores the boolean, and SQLite receives it as 1 or 0 in the integer column.
    values.put("record_synced", synced);
    updateValues(where, values);
  }

  public void updateTextAsync(String bid, long noteId, String note, int color) {
    String where;
    if (UserSession.isLoggedIn()) {
      where = SqlWhere.forUserBookNote(UserSession.getUserId(context), bid, noteId);
    } else {
      where = SqlWhere.forBookNote(bid, noteId);
    }
    // Works like updatePositionAsync: the clause is fixed before the thread starts, and the
    // write's result is dropped.
    new Thread(
            () -> {
              updateText(note, color, where);
            })
            .start();
  }
}
