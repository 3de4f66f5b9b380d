/*
 * Holds the CREATE TABLE statements for the app's SQLite store and three helpers that run schema
 * changes while catching SQLException. Each statement uses IF NOT EXISTS, so running them again on
 * an existing database leaves tables that are already there untouched. DownloadItem, Note,
 * QuizAnswer, Photograph, GameAsset and ReadingLogEntry read and write rows by these same column
 * names, so renaming a column here means changing those classes as well.
 */
package com.taldaro.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseSchema {

    /**
     * One row per user and book through the (uid, bid) key. status defaults to 1, which equals
     * DownloadItem.STATUS_1, and version defaults to -1. file_list holds the single string that
     * DownloadItem builds with StringListUtils.join, and from_code_generator stores a boolean as 0
     * or 1.
     */
    public static final String CREATE_DOWNLOAD_TABLE = " CREATE TABLE IF NOT EXISTS download ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "\tbid TEXT NOT NULL, "
            + "   type INTEGER DEFAULT 0, "
            + "\tstatus INTEGER NOT NULL DEFAULT 1, "
            + "\ttitle TEXT NOT NULL DEFAULT 'No Title', "
            + "\tauthor TEXT NOT NULL DEFAULT 'No Author', "
            + "\tbook_cover TEXT DEFAULT NULL, "
            + "\taccess_code TEXT DEFAULT NULL, "
            + "\tisbn TEXT DEFAULT NULL, "
            + "\texpired TEXT DEFAULT NULL, "
            + "\tupdated TEXT DEFAULT NULL, "
            + "\tlastread INTEGER DEFAULT 0, "
            + "\tversion INTEGER DEFAULT -1, "
            + "\txml TEXT NOT NULL DEFAULT '', "
            + "   file_list TEXT NOT NULL DEFAULT '', "
            + "\tstorage\tINTEGER NOT NULL DEFAULT 0, "
            + "\ttotal_size\tINTEGER NOT NULL DEFAULT 0, "
            + "\tdownloaded INTEGER NOT NULL DEFAULT 0, "
            + "\tcreated INTEGER NOT NULL DEFAULT 0, "
            + "\tmodified INTEGER NOT NULL DEFAULT 0, "
            + "\tfrom_code_generator INTEGER DEFAULT 0, "
            + "\tPRIMARY KEY (uid,bid) "
            + " ) ";

    /**
     * The key includes photo_uri, so one page can hold several photos, but a given URI appears at
     * most once per user and book.
     */
    public static final String CREATE_PHOTOGRAPH_TABLE = " CREATE TABLE IF NOT EXISTS photograph ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tpage INTEGER NOT NULL, "
            + "\tphoto_uri TEXT NOT NULL DEFAULT '', "
            + "   PRIMARY KEY (uid, bid, photo_uri) "
            + " ) ";
    /**
     * A row marks a page; the key allows at most one row per user, book and page.
     */
    public static final String CREATE_BOOKMARKED_TABLE = " CREATE TABLE IF NOT EXISTS bookmarked ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tpage INTEGER NOT NULL, "
            + "   PRIMARY KEY (uid, bid, page) "
            + " ) ";
    /**
     * Same columns and key as bookmarked: at most one row per user, book and page.
     */
    public static final String CREATE_DRAWING_TABLE = " CREATE TABLE IF NOT EXISTS drawing ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tpage INTEGER NOT NULL, "
            + "   PRIMARY KEY (uid, bid, page) "
            + " ) ";
    /**
     * Keeps a single page number per user and book, defaulting to 0.
     */
    public static final String CREATE_LASTPAGE_TABLE = " CREATE TABLE IF NOT EXISTS lastpage ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tpage INTEGER NOT NULL DEFAULT 0,"
            + "\tPRIMARY KEY (uid,bid) "
            + " ) ";
    /**
     * There is no uid column, so rows are not split by user.
     */
    public static final String CREATE_BOOKSHELF_TABLE = " CREATE TABLE IF NOT EXISTS bookshelf ( "
            + "\tbookshelf TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tPRIMARY KEY (bookshelf,bid) "
            + " ) ";
    public static final String CREATE_PURCHASE_TABLE = " CREATE TABLE IF NOT EXISTS purchase ( "
            + "\tpurchase_type TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tPRIMARY KEY (purchase_type,bid) "
            + " ) ";
    /**
     * The key is timestamp alone, so two statements with the same timestamp collide even when book
     * or verb differ; the insert's conflict mode decides what happens then.
     */
    public static final String CREATE_STATEMENT_TABLE = " CREATE TABLE IF NOT EXISTS statement ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL DEFAULT '', "
            + "\tpage INTEGER NOT NULL DEFAULT 0, "
            + "\ttimestamp INTEGER NOT NULL DEFAULT 0, "
            + "\tverb TEXT NOT NULL DEFAULT '', "
            + "   PRIMARY KEY (timestamp) "
            + " ) ";
    /**
     * The (bid, type, id) key lets one book list several games of the same type. GameAsset's
     * cursor constructor reads these rows.
     */
    public static final String CREATE_GAMES_TABLE = " CREATE TABLE IF NOT EXISTS games ( "
            + "   bid TEXT NOT NULL DEFAULT '', "
            + "\ttype TEXT NOT NULL DEFAULT '', "
            + "\tid TEXT NOT NULL DEFAULT '', "
            + "\tversion INTEGER NOT NULL DEFAULT 1, "
            + "   PRIMARY KEY (bid,type,id) "
            + " ) ";
    public static final String CREATE_GRADEBOOK_TABLE =
            " CREATE TABLE IF NOT EXISTS gradebook ( "
                    + "\tuid TEXT NOT NULL DEFAULT '', "
                    + "\texercise_id TEXT NOT NULL DEFAULT '', "
                    + "\texercise_state INTEGER NOT NULL DEFAULT 0, "
                    + "\texercise_submitted INTEGER NOT NULL DEFAULT 0, "
                    + "\texercise_revealed INTEGER NOT NULL DEFAULT 0, "
                    + "\tPRIMARY KEY (uid, exercise_id) "
                    + " ) ";
    /**
     * Keyed by user, timestamp and exercise, so several exercises can be logged under one
     * timestamp.
     */
    public static final String CREATE_GRADEBOOK_STATEMENT_TABLE =
            " CREATE TABLE IF NOT EXISTS gradebook_statement ( "
                    + "\tuid TEXT NOT NULL DEFAULT '', "
                    + "\ttimestamp INTEGER NOT NULL DEFAULT 0, "
                    + "\tstatement_type INTEGER NOT NULL DEFAULT 0, "
                    + "   product_id TEXT NOT NULL DEFAULT '', "
                    + "\texercise_id TEXT NOT NULL DEFAULT '', "
                    + "\texercise_score INTEGER NOT NULL DEFAULT 0, "
                    + "\texercise_revealed INTEGER NOT NULL DEFAULT 0, "
                    + "\torganization_id TEXT DEFAULT NULL, "
                    + "\tassignment_id TEXT DEFAULT NULL, "
                    + "\tPRIMARY KEY (uid, timestamp, exercise_id) "
                    + " ) ";
    public static final String CREATE_NOTES_TABLE = " CREATE TABLE IF NOT EXISTS notes ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tpage INTEGER NOT NULL, "
            + "\tnote_id INTEGER NOT NULL, "
            + "\tpos_x INTEGER NOT NULL, "
            + "\tpos_y INTEGER NOT NULL, "
            + "\tsize_w INTEGER, "
            + "\tsize_h INTEGER, "
            + "\tnote_type INTEGER NOT NULL, "
            + "\tnote_text TEXT, "
            + "\tanswer_note_id INTEGER NOT NULL DEFAULT 0, "
            + "\trecord_path TEXT, "
            + "\trecord_synced INTEGER NOT NULL DEFAULT 0,"
            + "\tnote_color INTEGER, "
            + "   PRIMARY KEY (uid,bid, note_id) "
            + " ) ";
    /**
     * One answer per user, book, page and quiz_index; quiz_result holds the boolean that
     * QuizAnswer writes as 0 or 1.
     */
    public static final String CREATE_ANSWERED_TABLE = " CREATE TABLE IF NOT EXISTS answered ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL DEFAULT '', "
            + "\tpage INTEGER NOT NULL DEFAULT 0, "
            + "\tquiz_index INTEGER NOT NULL DEFAULT 0, "
            + "\tquiz_answer TEXT NOT NULL DEFAULT '', "
            + "\tquiz_result INTEGER NOT NULL DEFAULT 0, "
            + "   PRIMARY KEY (uid, bid, page, quiz_index) "
            + " ) ";
    /**
     * The key is api_type, page and read_time; bid and uid are not part of it, so rows that differ
     * only in book or user collide.
     */
    public static final String CREATE_READINGLOG_TABLE = " CREATE TABLE IF NOT EXISTS readinglog ( "
            + "\tuid TEXT DEFAULT NULL, "
            + "   bid TEXT NOT NULL, "
            + "\tapi_type INTEGER DEFAULT 0, "
            + "\tstage INTEGER DEFAULT 0, "
            + "\tpage INTEGER NOT NULL, "
            + "\tduration INTEGER NOT NULL DEFAULT 0, "
            + "\tread_time TEXT NOT NULL, "
            + "\tPRIMARY KEY (api_type, page, read_time) "
            + " ) ";
    /**
     * Keyed by asset type and id, so each asset keeps a single stored version.
     */
    public static final String CREATE_GAME_ASSET_TABLE = " CREATE TABLE IF NOT EXISTS game_asset ( "
            + "   game_asset_type TEXT NOT NULL DEFAULT '', "
            + "\tgame_asset_id TEXT NOT NULL DEFAULT '', "
            + "\tgame_asset_version INTEGER NOT NULL DEFAULT 0, "
            + "\tgame_dependencies TEXT, "
            + "   PRIMARY KEY (game_asset_type,game_asset_id) "
            + " ) ";

    /**
     * Builds the ALTER TABLE statement by joining the given names and type as plain strings.
     * SQLite rejects adding a column that already exists; the catch prints that error and returns
     * normally, so an upgrade step can call this again on a database that already has the column.
     */
    public static void addColumn(SQLiteDatabase db, String tableName,
                                 String columnName, String columnType) {
        try {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                    + columnName + " " + columnType);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs any single statement, printing and swallowing SQLException so the caller goes on to its
     * next step.
     */
    public static void execSql(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without IF EXISTS, dropping a table that does not exist raises SQLException, which is
     * printed and ignored here.
     */
    public static void dropTable(SQLiteDatabase db, String table) {
        try {
            db.execSQL("DROP TABLE " + table + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
