/*
 * Provides the shared SQLite layer that every DAO subclass extends. It keeps one database handle
 * shared by all subclasses, creates the schema on first open or upgrade, and offers query, insert,
 * update and delete helpers that act on whatever table the subclass names. Public methods pick a
 * SqlWhere clause by whether UserSession reports a logged-in user, so the same call is either
 * limited to that user's rows or built without a user id. Database errors are caught and printed,
 * so failures show up as false, empty or zero results rather than exceptions.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldaro.session.UserSession;

import java.util.ArrayList;

/**
 * {@link SQLiteOpenHelper} base class for all data‑access objects.
 * <p>
 * WHERE clauses are built by {@link SqlWhere}.
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

  /* ------------------------------------------------------------------ */
  /* Constants                                                          */
  /* ------------------------------------------------------------------ */
  protected static final String appName = "bookreader";
  /**
   * Every helper built with the one-argument constructor opens this same file, which is what lets
   * them all reuse the one static handle.
   */
  protected static final String dbName = "bookreader.db";
  /**
   * SQLiteOpenHelper compares this with the version stored in the file; when this one is higher,
   * the next open calls onUpgrade, which here runs createTables again.
   */
  protected static final int dbVersion = 50;

  /* ------------------------------------------------------------------ */
  /* Shared DB handle                                                   */
  /* ------------------------------------------------------------------ */
  private static volatile SQLiteDatabase sharedDb;

  /* ------------------------------------------------------------------ */
  /* Per‑subclass state                                                 */
  /* ------------------------------------------------------------------ */
  public String table;
  /**
   * Subclasses must set table and context in their constructor before calling any helper, because
   * every query, delete and session lookup below reads them.
   */
  public Context context;

  /* ------------------------------------------------------------------ */
  /* Construction                                                       */
  /* ------------------------------------------------------------------ */
  public BaseDbHelper(Context context) {
    // Uses the shared file name, the default cursor factory and dbVersion.
    this(context, dbName, null, dbVersion);
  }

  /**
   * SQLiteOpenHelper opens nothing here; the file is opened only when getDatabase first asks for
   * it.
   */
  public BaseDbHelper(
          Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  /* ------------------------------------------------------------------ */
  /* Public helper API used by DAOs                                    */
  /* ------------------------------------------------------------------ */

  public boolean exists(String bid) {
    // Checks for any row of table matching the book, adding the session's user id to the clause
    // when someone is logged in; the same login test picks the clause in every public helper
    // below.
    if (UserSession.isLoggedIn()) {
      return hasRows(SqlWhere.forUserBook(UserSession.getUserId(context), bid));
    } else {
      return hasRows(SqlWhere.forBook(bid));
    }
  }

  /**
   * Like exists, but also narrows to one page, for example bid with page 12, plus the user id when
   * logged in.
   */
  public boolean existsForPage(String bid, int page) {
    if (UserSession.isLoggedIn()) {
      return hasRows(SqlWhere.forUserBookPage(UserSession.getUserId(context), bid, page));
    } else {
      return hasRows(SqlWhere.forBookPage(bid, page));
    }
  }

  /**
   * Opens the writable database lazily and caches it in the static field, so all subclasses reuse
   * the first handle opened; if that handle has been closed, the next call opens a new one.
   */
  public SQLiteDatabase getDatabase() {
    if (sharedDb == null || !sharedDb.isOpen()) {
      sharedDb = getWritableDatabase();
    }
    return sharedDb;
  }

  /**
   * Returns the distinct page numbers that have rows for the book in table, limited to the user
   * when logged in; an empty list means either no rows or a failed query.
   */
  public ArrayList<Integer> getPages(String bid) {
    if (UserSession.isLoggedIn()) {
      return queryPages(SqlWhere.forUserBook(UserSession.getUserId(context), bid));
    } else {
      return queryPages(SqlWhere.forBook(bid));
    }
  }

  /* ------------------------------------------------------------------ */
  /* Protected low‑level helpers                                       */
  /* ------------------------------------------------------------------ */

  protected void deleteWhere(String where) {
    try {
      // Null whereArgs means the clause must carry its values inline; an exception is printed and
      // swallowed, so callers get no sign that nothing was deleted.
      getDatabase().delete(table, where, null);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  protected boolean hasRows(String where) {
    Cursor c = null;
    boolean result = false;
    try {
      // Selects all columns only to count them; any match makes the result true, a null clause
      // matches every row, and an error leaves it false.
      c = getDatabase().query(table, null, where, null, null, null, null);
      if (c != null && c.getCount() > 0) result = true;
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      // Runs on every path so the cursor is released even after an exception.
      closeCursor(c);
    }
    return result;
  }

  protected boolean insertValues(ContentValues values) {
    boolean r = false;
    try {
      // SQLiteDatabase.insert returns -1 when the row is rejected, for example on a primary-key
      // conflict, so only a real row id counts as success.
      long id = getDatabase().insert(table, null, values);
      if (id > -1) r = true;
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return r;
  }

  protected ArrayList<Integer> queryPages(String where) {
    ArrayList<Integer> result = new ArrayList<>();
    Cursor c = null;
    try {
      // The distinct flag in the query removes repeated pages, so a book with three rows on page 5
      // yields 5 once; with no ORDER BY, the list follows SQLite's result order.
      String DISTINCT_COLUMN = "page";
      String[] columns = {DISTINCT_COLUMN};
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

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs only when the file is new, and builds every table.
    createTables(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Runs createTables again on upgrade; existing tables keep their data and only missing tables
    // and columns are added. A downgrade never reaches here, since SQLiteOpenHelper sends it to
    // onDowngrade, which this class does not override.
    if (newVersion > oldVersion) createTables(db);
  }

  protected void upsert(String where, ContentValues values) {
    // Check and write are two separate statements with no transaction here, and the result of
    // whichever write runs is dropped, so callers cannot tell whether it succeeded.
    boolean hasRows = hasRows(where);
    if (hasRows) {
      updateValues(where, values);
    } else {
      insertValues(values);
    }
  }

  protected boolean updateValues(String where, ContentValues values) {
    boolean r = false;
    try {
      // update returns the number of rows changed; zero, meaning nothing matched where, is
      // reported as false just like an error.
      int count = getDatabase().update(table, values, where, null);
      if (count > 0) r = true;
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return r;
  }

  /* ------------------------------------------------------------------ */
  /* Transactions & cursor helpers                                     */
  /* ------------------------------------------------------------------ */

  public void beginTransaction2() {
    // Must be paired with endTransaction2 on the same thread; writes made in between join the
    // transaction because every helper goes through the same shared handle.
    getDatabase().beginTransaction();
  }

  public void closeCursor(Cursor cursor) {
    // Accepts null and already-closed cursors, so finally blocks can call it without checks.
    if (cursor != null && !cursor.isClosed()) cursor.close();
  }

  void createTables(SQLiteDatabase db) {
    // Every statement uses IF NOT EXISTS, so running this again on upgrade leaves existing tables
    // and rows untouched. uid may be NULL in these keys, and SQLite treats NULLs in a non-integer
    // primary key as distinct, so rows without a user id are not kept unique by the key alone.
    db.execSQL(
            " CREATE TABLE IF NOT EXISTS download ( \tuid TEXT DEFAULT NULL, \tbid TEXT NOT NULL,    type INTEGER DEFAULT 0, \tstatus INTEGER NOT NULL DEFAULT 1, \ttitle TEXT NOT NULL DEFAULT 'No Title', \tauthor TEXT NOT NULL DEFAULT 'No Author', \tbook_cover TEXT DEFAULT NULL, \taccess_code TEXT DEFAULT NULL, \tisbn TEXT DEFAULT NULL, \texpired TEXT DEFAULT NULL, \tupdated TEXT DEFAULT NULL, \tlastread INTEGER DEFAULT 0, \tversion INTEGER DEFAULT -1, \txml TEXT NOT NULL DEFAULT '',    file_list TEXT NOT NULL DEFAULT '', \tstorage\tINTEGER NOT NULL DEFAULT 0, \ttotal_size\tINTEGER NOT NULL DEFAULT 0, \tdownloaded INTEGER NOT NULL DEFAULT 0, \tcreated INTEGER NOT NULL DEFAULT 0, \tmodified INTEGER NOT NULL DEFAULT 0, \tfrom_code_generator INTEGER DEFAULT 0, \tPRIMARY KEY (uid,bid)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS lastpage ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tpage INTEGER NOT NULL DEFAULT 0,\tPRIMARY KEY (uid,bid)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS bookmarked ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tpage INTEGER NOT NULL,    PRIMARY KEY (uid, bid, page)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS drawing ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tpage INTEGER NOT NULL,    PRIMARY KEY (uid, bid, page)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS photograph ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tpage INTEGER NOT NULL, \tphoto_uri TEXT NOT NULL DEFAULT '',    PRIMARY KEY (uid, bid, photo_uri)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS notes ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tpage INTEGER NOT NULL, \tnote_id INTEGER NOT NULL, \tpos_x INTEGER NOT NULL, \tpos_y INTEGER NOT NULL, \tsize_w INTEGER, \tsize_h INTEGER, \tnote_type INTEGER NOT NULL, \tnote_text TEXT, \tanswer_note_id INTEGER NOT NULL DEFAULT 0, \trecord_path TEXT, \trecord_synced INTEGER NOT NULL DEFAULT 0,\tnote_color INTEGER,    PRIMARY KEY (uid,bid, note_id)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS answered ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL DEFAULT '', \tpage INTEGER NOT NULL DEFAULT 0, \tquiz_index INTEGER NOT NULL DEFAULT 0, \tquiz_answer TEXT NOT NULL DEFAULT '', \tquiz_result INTEGER NOT NULL DEFAULT 0,    PRIMARY KEY (uid, bid, page, quiz_index)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS bookshelf ( \tbookshelf TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tPRIMARY KEY (bookshelf,bid)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS purchase ( \tpurchase_type TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tPRIMARY KEY (purchase_type,bid)  ) "
    );

    // The key is the timestamp alone, so a second row with the same timestamp conflicts and its
    // insert fails.
    db.execSQL(
            " CREATE TABLE IF NOT EXISTS statement ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL DEFAULT '', \tpage INTEGER NOT NULL DEFAULT 0, \ttimestamp INTEGER NOT NULL DEFAULT 0, \tverb TEXT NOT NULL DEFAULT '',    PRIMARY KEY (timestamp)  ) "
    );

    // The key leaves out uid and bid, so rows with the same api_type, page and read_time conflict
    // even when they belong to different books.
    db.execSQL(
            " CREATE TABLE IF NOT EXISTS readinglog ( \tuid TEXT DEFAULT NULL,    bid TEXT NOT NULL, \tapi_type INTEGER DEFAULT 0, \tstage INTEGER DEFAULT 0, \tpage INTEGER NOT NULL, \tduration INTEGER NOT NULL DEFAULT 0, \tread_time TEXT NOT NULL, \tPRIMARY KEY (api_type, page, read_time)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS games (    bid TEXT NOT NULL DEFAULT '', \ttype TEXT NOT NULL DEFAULT '', \tid TEXT NOT NULL DEFAULT '', \tversion INTEGER NOT NULL DEFAULT 1,    PRIMARY KEY (bid,type,id)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS gradebook ( \tuid TEXT NOT NULL DEFAULT '', \texercise_id TEXT NOT NULL DEFAULT '', \texercise_state INTEGER NOT NULL DEFAULT 0, \texercise_submitted INTEGER NOT NULL DEFAULT 0, \texercise_revealed INTEGER NOT NULL DEFAULT 0, \tPRIMARY KEY (uid, exercise_id)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS gradebook_statement ( \tuid TEXT NOT NULL DEFAULT '', \ttimestamp INTEGER NOT NULL DEFAULT 0, \tstatement_type INTEGER NOT NULL DEFAULT 0,    product_id TEXT NOT NULL DEFAULT '', \texercise_id TEXT NOT NULL DEFAULT '', \texercise_score INTEGER NOT NULL DEFAULT 0, \texercise_revealed INTEGER NOT NULL DEFAULT 0, \torganization_id TEXT DEFAULT NULL, \tassignment_id TEXT DEFAULT NULL, \tPRIMARY KEY (uid, timestamp, exercise_id)  ) "
    );

    db.execSQL(
            " CREATE TABLE IF NOT EXISTS game_asset (    game_asset_type TEXT NOT NULL DEFAULT '', \tgame_asset_id TEXT NOT NULL DEFAULT '', \tgame_asset_version INTEGER NOT NULL DEFAULT 0, \tgame_dependencies TEXT,    PRIMARY KEY (game_asset_type,game_asset_id)  ) "
    );

    // Columns added in later schema versions
    DatabaseSchema.addColumn(db, "download", "type", "INTEGER DEFAULT 0");
    // createTables runs these right after CREATE statements that already contain every one of
    // these columns on a fresh install, so DatabaseSchema.addColumn must accept a column that is
    // already present.
    DatabaseSchema.addColumn(db, "download", "book_cover", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "download", "access_code", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "download", "isbn", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "download", "expired", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "download", "updated", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "download", "storage", "INTEGER DEFAULT 0");
    DatabaseSchema.addColumn(db, "download", "from_code_generator", "INTEGER DEFAULT 0");
    DatabaseSchema.addColumn(db, "download", "lastread", "INTEGER DEFAULT 0");

    DatabaseSchema.addColumn(db, "download", "version", "INTEGER DEFAULT -1");
    DatabaseSchema.addColumn(db, "notes", "record_synced", "INTEGER DEFAULT 0");
    DatabaseSchema.addColumn(db, "notes", "answer_note_id", "INTEGER DEFAULT 0");
    DatabaseSchema.addColumn(db, "readinglog", "stage", "INTEGER DEFAULT 0");
    DatabaseSchema.addColumn(db, "readinglog", "api_type", "INTEGER DEFAULT 0");

    // Existing rows get NULL in a newly added uid column, the same value a write leaves when no
    // one is logged in, since the DAOs put uid only for a logged-in session.
    DatabaseSchema.addColumn(db, "download", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "lastpage", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "photograph", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "bookmarked", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "drawing", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "notes", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "answered", "uid", "TEXT DEFAULT NULL");
    DatabaseSchema.addColumn(db, "readinglog", "uid", "TEXT DEFAULT NULL");
  }

  /**
   * Deletes the book's rows in table, limited to the current user's rows when logged in.
   */
  public void deleteByBook(String bid) {
    if (UserSession.isLoggedIn()) {
      deleteWhere(SqlWhere.forUserBook(UserSession.getUserId(context), bid));
    } else {
      deleteWhere(SqlWhere.forBook(bid));
    }
  }

  /**
   * Same as deleteByBook, narrowed to a single page.
   */
  public void deleteByBookPage(String bid, int page) {
    if (UserSession.isLoggedIn()) {
      deleteWhere(SqlWhere.forUserBookPage(UserSession.getUserId(context), bid, page));
    } else {
      deleteWhere(SqlWhere.forBookPage(bid, page));
    }
  }

  /**
   * The clause also includes the photo URI, which matches the photograph table's key of bid, page
   * and photo_uri.
   */
  public void deleteByKey(String bid, int page, String photoUri) {
    if (UserSession.isLoggedIn()) {
      deleteWhere(SqlWhere.forUserBookPagePhoto(UserSession.getUserId(context), bid, page, photoUri));
    } else {
      deleteWhere(SqlWhere.forBookPagePhoto(bid, page, photoUri));
    }
  }

  /**
   * With remove true, the clause comes from bid alone even when someone is logged in; with false,
   * the call goes to deleteByBook and its login scoping.
   */
  public void deleteBookWithFlag(String bid, boolean remove) {
    if (remove) {
      deleteWhere(SqlWhere.forBook(bid));
    } else {
      deleteByBook(bid);
    }
  }

  /**
   * IF EXISTS keeps each drop from failing when that table was never created.
   */
  void dropTables(SQLiteDatabase db) {
    db.execSQL(" DROP TABLE IF EXISTS download ");
    db.execSQL(" DROP TABLE IF EXISTS photograph ");
    db.execSQL(" DROP TABLE IF EXISTS bookmarked ");
    db.execSQL(" DROP TABLE IF EXISTS drawing ");
    db.execSQL(" DROP TABLE IF EXISTS lastpage ");
    db.execSQL(" DROP TABLE IF EXISTS notes ");
    db.execSQL(" DROP TABLE IF EXISTS answered ");
    db.execSQL(" DROP TABLE IF EXISTS bookshelf ");
    db.execSQL(" DROP TABLE IF EXISTS statement ");
    db.execSQL(" DROP TABLE IF EXISTS readinglog ");
    db.execSQL(" DROP TABLE IF EXISTS games ");
    db.execSQL(" DROP TABLE IF EXISTS game_asset ");
    db.execSQL(" DROP TABLE IF EXISTS gradebook ");
    db.execSQL(" DROP TABLE IF EXISTS gradebook_statement ");
  }

  /**
   * Marking success before endTransaction commits the work; ending without it rolls back every
   * write made since beginTransaction2.
   */
  public void endTransaction2(boolean success) {
    if (success) {
      getDatabase().setTransactionSuccessful();
    }
    getDatabase().endTransaction();
  }
}
