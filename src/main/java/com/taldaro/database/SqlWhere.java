/*
 * Builds the text of SQL WHERE clauses for the app's tables by joining column tests, used as a
 * selection string or appended to raw SQL. String values go inside single quotes after escape
 * doubles any quote in them. Int and long values are written as plain digits, except in the
 * api_type, page, read_time, timestamp and statement_type tests, where they are quoted. No
 * placeholders are used, so each clause is complete and callers pass null selection arguments.
 */
package com.taldaro.database;

public class SqlWhere {

    /**
     * Doubles single quotes, so O'Brien appears as 'O''Brien' in the clause. A null is joined as
     * the text null, so a null uid gives uid='null'.
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Gives the same text as forUserBookRecords, e.g. uid='u1' AND bid='b2'.
     */
    public static String forUserBook(String uid, String bid) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "'";
    }

    public static String forBookshelfBook(String bookshelf, String bid) {
        return "bookshelf='" + escape(bookshelf) + "' AND bid='" + escape(bid) + "'";
    }

    public static String forBookshelf(String bookshelf) {
        return "bookshelf='" + escape(bookshelf) + "'";
    }

    public static String forBookRecords(String bid) {
        return "bid='" + escape(bid) + "'";
    }

    public static String forUserBookRecords(String uid, String bid) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "'";
    }

    /**
     * notes Table
     */

    public static String forBookNote(String bid, long noteId) {
        // The long note id is written unquoted, e.g. note 42 gives bid='b' AND note_id=42.
        return "bid='" + escape(bid) + "' AND note_id=" + noteId;
    }

    public static String forUserBookNote(String uid, String bid, long noteId) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND note_id=" + noteId;
    }

    public static String forAnswerNote(String bid, int page, int answerNoteId) {
        return "bid='" + escape(bid) + "' AND page=" + page + " AND answer_note_id=" + answerNoteId;
    }

    public static String forUserAnswerNote(String uid, String bid, int page, int answerNoteId) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND page=" + page + " AND answer_note_id=" + answerNoteId;
    }

    /**
     * Joins ints with commas and no spaces: {2, 5, 7} gives 2,5,7. Null or empty input gives an
     * empty string, so the IN callers below then produce note_type IN ().
     */
    public static String joinIntList(int[] list) {
        StringBuilder values = new StringBuilder();

        if (list != null && list.length > 0) {
            for (int value : list) {
                if (values.length() > 0) {
                    values.append(",");
                }

                values.append(value);
            }
        }

        return values.toString();
    }

    public static String forBookNoteTypes(String bid, int[] types) {
        return "bid='" + escape(bid) + "' AND note_type IN (" + joinIntList(types) + ")";
    }

    public static String forUserBookNoteTypes(String uid, String bid, int[] types) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND note_type IN (" + joinIntList(types) + ")";
    }

    public static String forUserBookNoteType(String uid, String bid, int type) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND note_type=" + type;
    }

    /**
     * Adds record_synced=1 to the user, book and note type tests; forUserBookConfirmedNotes
     * returns identical text.
     */
    public static String forUserBookSyncedNotes(String uid, String bid, int type) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND note_type=" + type + " AND record_synced=1";
    }

    public static String forUserBookConfirmedNotes(String uid, String bid, int type) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND note_type=" + type + " AND record_synced=1";
    }

    public static String forBookSyncedNotes(String bid, int type) {
        return "bid='" + escape(bid) + "' AND note_type=" + type + " AND record_synced=1";
    }

    public static String forUserBookNoteById(String uid, String bid, int type, long noteId) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND note_id=" + noteId + " AND note_type=" + type;
    }

    public static String forBookNoteById(String bid, int type, long noteId) {
        return "bid='" + escape(bid) + "' AND note_id=" + noteId + " AND note_type=" + type;
    }

    // note text search
    public static String forUserNoteSearch(String uid, String bid, String query, int type) {
        // The search text sits between % signs, so it matches anywhere in note_text. It goes
        // through DatabaseKeys.escapeQuotes instead of the local escape.
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND "
                + "note_type=" + type + " AND note_text LIKE '%" + DatabaseKeys.escapeQuotes(query) + "%'";
    }

    // note text search
    public static String forBookNoteSearch(String bid, String query, int type) {
        return "bid='" + escape(bid) + "' AND note_type=" + type + " AND note_text LIKE '%" + DatabaseKeys.escapeQuotes(query) + "%'";
    }

    /**
     * Page Photo Table
     */

    public static String forBookPage(String bid, int page) {
        // Has no uid term, so it matches the page's rows for every user; PhotoDao uses it when
        // nobody is logged in.
        return "bid='" + escape(bid) + "' AND page=" + page;
    }

    public static String forUserBookPage(String uid, String bid, int page) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND page=" + page;
    }

    public static String forPhotoUri(String photoUri) {
        return "photo_uri='" + escape(photoUri) + "'";
    }

    public static String forUserPhotoUri(String uid, String photoUri) {
        return "uid='" + escape(uid) + "' AND photo_uri='" + escape(photoUri) + "'";
    }

    public static String forBookPagePhoto(String bid, int page, String photoUri) {
        return "bid='" + escape(bid) + "' AND page=" + page + " AND photo_uri='" + escape(photoUri) + "'";
    }

    public static String forUserBookPagePhoto(String uid, String bid, int page, String photoUri) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND page=" + page + " AND photo_uri='" + escape(photoUri) + "'";
    }

    /**
     * ReadingLog Table
     */

    public static String forUser(String uid) {
        return "uid='" + escape(uid) + "'";
    }

    public static String forBook(String bid) {
        return "bid='" + escape(bid) + "'";
    }

    public static String forUserApiType(String uid, int apiType) {
        // The api type is compared as quoted text, e.g. 4 gives api_type='4'.
        return "uid='" + escape(uid) + "' AND api_type='" + apiType + "'";
    }

    public static String forUserBookApiType(String uid, String bid, int apiType) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND api_type='" + apiType + "'";
    }

    public static String forReadingLog(int apiType, int page, String timestamp) {
        // All three values are quoted, e.g. api type 2 and page 5 give api_type='2' AND page='5'
        // AND read_time='...'. No user or book is tested.
        return "api_type='" + apiType + "' AND page='" + page + "' AND read_time='" + escape(timestamp) + "'";
    }

    /**
     * Answered Table
     */

    public static String forQuizAnswer(String bid, int page, int quizIndex) {
        return "bid='" + escape(bid) + "' AND page=" + page + " AND quiz_index=" + quizIndex;
    }

    public static String forUserQuizAnswer(String uid, String bid, int page, int quizIndex) {
        return "uid='" + escape(uid) + "' AND bid='" + escape(bid) + "' AND page=" + page + " AND quiz_index=" + quizIndex;
    }

    public static String forTypeCode(int type) {
        // The type code is written as unquoted digits, unlike forTypeId, which quotes its string
        // type.
        return "type=" + type;
    }

    public static String forTypeId(String type, String id) {
        return "type='" + escape(type) + "' AND id='" + escape(id) + "'";
    }

    public static String forUserExercise(String uid, String exerciseId) {
        return "uid='" + escape(uid) + "' AND exercise_id='" + escape(exerciseId) + "'";
    }

    public static String forUserExerciseTimestamp(String uid, String exerciseId, long timestamp) {
        // The long timestamp is written inside quotes.
        return "uid='" + escape(uid) + "' AND exercise_id='" + escape(exerciseId) + "' AND timestamp='" + timestamp + "'";
    }

    public static String forPurchaseStatement(String uid, String productId, int statementType) {
        return "uid='" + escape(uid) + "' AND product_id='" + escape(productId) + "' AND statement_type='" + statementType + "'";
    }

    public static String forUserStatementType(String uid, int statementType) {
        return "uid='" + escape(uid) + "' AND statement_type='" + statementType + "'";
    }

    /**
     * Game Assets
     */
    public static String forGameAssetType(String type) {
        return "game_asset_type='" + escape(type) + "'";
    }

    public static String forGameAsset(String type, String id) {
        return "game_asset_type='" + escape(type) + "' AND game_asset_id='" + escape(id) + "'";
    }

    public static String forStatus(int status) {
        return "status=" + status;
    }

    public static String forUserStatus(String uid, int status) {
        return "uid='" + escape(uid) + "' AND status=" + status;
    }

    public static String forUserId(String uid) {
        return "uid='" + escape(uid) + "'";
    }

    public static String forAccessCode(String accessCode) {
        return "access_code='" + escape(accessCode) + "'";
    }

    public static String forType(String type) {
        return "type='" + escape(type) + "'";
    }

    // Expired, not generated by code
    public static String forNotExpiredNonGenerated() {
        // Produces the text expired is not null AND from_code_generator='0'.
        return "expired" + " " + "is not null" + " AND " + "from_code_generator" + "=" + "'" + 0 + "'";
    }

    public static String forPurchaseType(String purchaseType) {
        return "purchase_type='" + escape(purchaseType) + "'";
    }

    public static String forPurchaseTypeAndBook(String purchaseType, String bookId) {
        return "purchase_type='" + escape(purchaseType) + "'" + " AND bid='" + escape(bookId) + "'";
    }
}
