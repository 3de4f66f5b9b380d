/*
 * Column and table names for the app's SQLite tables, grouped roughly by table, plus two helpers
 * for building literal SQL string values. Stores such as AnsweredStore and BookmarkStore use these
 * names in projections, ContentValues and where strings, so renaming a value here changes the SQL
 * column or table it points to. The helpers are meant to be used together: escapeQuotes first,
 * then quote.
 */
package com.taldaro.database;

public class DatabaseKeys {
    /**
     * BOOK_ID and USER_ID are shared key columns; the answered and bookmarked tables both use them
     * to link rows to a book and to a user.
     */
    public static final String BOOK_ID = "bid";
    public static final String USER_ID = "uid";
    public static final String CREATED = "created";
    public static final String QUIZ_INDEX = "quiz_index";
    public static final String QUIZ_ANSWER = "quiz_answer";
    public static final String QUIZ_RESULT = "quiz_result";

    public static final String PAGE = "page";

    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    public static final String GAME_DEPENDENCIES = "game_dependencies";

    public static final String GAME_ASSET_ID = "game_asset_id";
    public static final String GAME_ASSET_TYPE = "game_asset_type";
    public static final String GAME_ASSET_VERSION = "game_asset_version";

    public static final int MAX_BATCH_SIZE = 450;

    public static final String PHOTO_URI = "photo_uri";
    public static final String TABLE_PHOTOGRAPH = "photograph";

    public static final String XML = "xml";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String STORAGE = "storage";
    public static final String LAST_READ = "lastread";
    public static final String BOOK_COVER = "book_cover";
    public static final String MODIFIED = "modified";
    public static final String TABLE_BOOKSHELF = "bookshelf";

    public static final String UPDATED = "updated";
    public static final String FILE_LIST = "file_list";
    public static final String TOTAL_SIZE = "total_size";
    public static final String DOWNLOADED = "downloaded";
    public static final String TABLE_DOWNLOAD = "download";

    // Last Page table
    public static final String TABLE_LAST_PAGE = "lastpage";

    public static final String ISBN = "isbn";
    public static final String EXPIRED = "expired";
    public static final String ACCESS_CODE = "access_code";

    public static final String FROM_CODE_GENERATOR = "from_code_generator";
    public static final String TABLE_PURCHASE = "purchase";

    public static final String TIMESTAMP = "timestamp";
    public static final String READ_TIME = "read_time";
    public static final String TABLE_READING_LOG = "readinglog";

    public static final String STAGE = "stage";
    public static final String POS_X = "pos_x";
    public static final String POS_Y = "pos_y";
    public static final String SIZE_W = "size_w";
    public static final String SIZE_H = "size_h";
    public static final String TABLE_DRAWING = "drawing";

    public static final String API_TYPE = "api_type";
    public static final String NOTE_ID = "note_id";
    public static final String ANSWER_NOTE_ID = "answer_note_id";
    public static final String NOTE_TYPE = "note_type";
    public static final String NOTE_TEXT = "note_text";
    public static final String NOTE_COLOR = "note_color";
    public static final String TABLE_NOTES = "notes";

    // Answered table
    public static final String TABLE_ANSWERED = "answered";

    // Bookmarked table
    public static final String TABLE_BOOKMARKED = "bookmarked";

    public static final String PRODUCT_ID = "product_id";
    public static final String RECORD_PATH = "record_path";
    public static final String RECORD_SYNCED = "record_synced";

    public static final String STATUS = "status";
    public static final int NO_VALUE = -1;
    public static final String ORGANIZATION_ID = "organization_id";

    public static final String PURCHASE_TYPE = "purchase_type";
    /**
     * Same string as TABLE_BOOKSHELF, so the column and the table name are both "bookshelf".
     */
    public static final String BOOKSHELF_NAME = "bookshelf";
    public static final String TABLE_GAMES = "games";

    // Game Asset table
    public static final String TABLE_GAME_ASSET = "game_asset";

    public static final String VERB = "verb";
    public static final String STATEMENT_TYPE = "statement_type";
    public static final String EXERCISE_ID = "exercise_id";
    public static final String EXERCISE_STATE = "exercise_state";
    public static final String EXERCISE_SCORE = "exercise_score";
    public static final String EXERCISE_SUBMITTED = "exercise_submitted";
    public static final String EXERCISE_REVEALED = "exercise_revealed";

    public static final String ASSIGNMENT_ID = "assignment_id";
    public static final String DURATION = "duration";
    public static final String TABLE_GRADEBOOK = "gradebook";

    // Statement table
    public static final String TABLE_STATEMENT = "statement";

    public static final String TABLE_GRADEBOOK_STATEMENT = "gradebook_statement";

    /**
     * Wraps the value in single quotes as given, without doubling quotes inside it. Example:
     * quote(escapeQuotes("O'Neil")) yields 'O''Neil'. A null argument becomes the text 'null'
     * through string concatenation.
     */
    public static String quote(String string) {
        return "'" + string + "'";
    }

    /**
     * Returns null for null input, so its result must be checked before use in string building.
     */
    public static String escapeQuotes(String string) {
        if (string != null) {
            // The pattern "'" has no regex meaning, so every single quote is doubled, the SQL way
            // of writing a quote inside a string literal.
            return string.replaceAll("'","''");

        } else {
            return string;
        }
    }
}
