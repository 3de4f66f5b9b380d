/*
 * Keeps quiz answers in the answered table, scoped to the signed-in user when there is one. Every
 * public query or delete builds a SQL where string through SqlWhere: the user-scoped form when
 * UserSession reports a login, else the book/page/item-only form. Reads go through two private
 * cursor loops that turn rows into QuizAnswer objects, either as a page-ordered list or keyed by
 * quiz index. saveAnswer combines hasAnswer with update or insert to give one row per book, page
 * and quiz index.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.taldaro.session.UserSession;

import java.util.ArrayList;

import static com.taldaro.database.DatabaseKeys.BOOK_ID;
import static com.taldaro.database.DatabaseKeys.PAGE;
import static com.taldaro.database.DatabaseKeys.QUIZ_ANSWER;
import static com.taldaro.database.DatabaseKeys.QUIZ_INDEX;
import static com.taldaro.database.DatabaseKeys.QUIZ_RESULT;
import static com.taldaro.database.DatabaseKeys.TABLE_ANSWERED;
import static com.taldaro.database.DatabaseKeys.USER_ID;
import static com.taldaro.database.SqlWhere.forBookPage;
import static com.taldaro.database.SqlWhere.forBookRecords;
import static com.taldaro.database.SqlWhere.forQuizAnswer;
import static com.taldaro.database.SqlWhere.forUserBookPage;
import static com.taldaro.database.SqlWhere.forUserBookRecords;
import static com.taldaro.database.SqlWhere.forUserQuizAnswer;

public class AnsweredStore extends BaseDbHelper {
    /**
     * Volatile so the double-checked locking in getInstance never lets a thread see a half-built
     * instance.
     */
    private static volatile AnsweredStore INSTANCE = null;

    private AnsweredStore(Context context) {
        super(context);
        this.context = context;
        this.table = TABLE_ANSWERED;
    }

    /**
     * Returns an empty list, never null, when nothing matches or the query throws; a null where
     * selects every row.
     */
    private ArrayList<QuizAnswer> queryAnswers(String where) {
        ArrayList<QuizAnswer> answers = new ArrayList<>();
        Cursor cursor = null;
        
        try {
            // Selection arguments are null because the where string already holds the literal
            // values; rows come back sorted by page.
            cursor = getDatabase().query(TABLE_ANSWERED, getProjection(), where,
                    null, null, null, PAGE);
            
            while (cursor != null && cursor.moveToNext()) {
                answers.add(new QuizAnswer(cursor));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        
        return answers;
    }
    
    /**
     * Same query as queryAnswers but sorted by quiz index and stored in a SparseArray under each
     * answer's quizIndex.
     */
    private SparseArray<QuizAnswer> queryAnswersByQuiz(String where) {
        SparseArray<QuizAnswer> answers = new SparseArray<>();
        Cursor cursor = null;
        
        try {
            cursor = getDatabase().query(TABLE_ANSWERED, getProjection(), where,
                                         null, null, null, QUIZ_INDEX);
            
            while (cursor != null && cursor.moveToNext()) {
                QuizAnswer answer = new QuizAnswer(cursor);
                // If two rows share a quiz index, put replaces the earlier one, so the last row
                // read wins.
                answers.put(answer.quizIndex, answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        
        return answers;
    }
    
    /**
     * USER_ID is not selected, so the QuizAnswer objects built from these rows carry no owner.
     */
    private String[] getProjection() {
        return new String[] {
            BOOK_ID, PAGE, QUIZ_INDEX, QUIZ_ANSWER, QUIZ_RESULT
        };
    }

    /**
     * Only the first caller's Context is stored; context arguments on later calls are ignored.
     */
    public static AnsweredStore getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AnsweredStore.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AnsweredStore(context);
                }
            }
        }

        return INSTANCE;
    }

    public ArrayList<QuizAnswer> getAllAnswers() {
        // A null where has no user filter, so this returns answers of all users and of signed-out
        // use.
        return queryAnswers(null);
    }

    public void deleteAnswer(final String bookId, final int pageNumber,
                             final int itemNumber) {
        String where;

        // The session is read on each call, so the same arguments can match different rows before
        // and after a login.
        if (UserSession.isLoggedIn()) {
            String userId = UserSession.getUserId(context);
            where = forUserQuizAnswer(userId, bookId, pageNumber, itemNumber);
        } else {
            where = forQuizAnswer(bookId, pageNumber, itemNumber);
        }

        deleteWhere(where);
    }

    public boolean hasAnswer(final String bookId, final int pageNumber,
                             final int itemNumber) {
        String where;

        if (UserSession.isLoggedIn()) {
            String userId = UserSession.getUserId(context);
            where = forUserQuizAnswer(userId, bookId, pageNumber, itemNumber);
        } else {
            where = forQuizAnswer(bookId, pageNumber, itemNumber);
        }

        return hasRows(where);
    }

    public void insertAnswer(QuizAnswer answer) {
        // Unlike saveAnswer, the caller cannot choose the flag here; true is always passed to
        // toContentValues.
        ContentValues values = answer.toContentValues(true);

        if (UserSession.isLoggedIn()) {
            values.put(USER_ID, UserSession.getUserId(context));
        }

        insertValues(values);
    }
    
    public ArrayList<QuizAnswer> getAnswersForBook(final String bookId) {
        String where;

        if (UserSession.isLoggedIn()) {
            String userId = UserSession.getUserId(context);
            where = forUserBookRecords(userId, bookId);
        } else {
            where = forBookRecords(bookId);
        }

        return queryAnswers(where);
    }

    public SparseArray<QuizAnswer> getAnswersByPage(final String bookId,
                                                    final int pageNumber) {
        String where;
        
        if (UserSession.isLoggedIn()) {
            String userId = UserSession.getUserId(context);
            where = forUserBookPage(userId, bookId, pageNumber);
        } else {
            where = forBookPage(bookId, pageNumber);
        }
        
        return queryAnswersByQuiz(where);
    }

    /**
     * Upsert: the row is matched on book, page and quiz index (plus user when logged in), then
     * updated if found or inserted otherwise.
     */
    public void saveAnswer(QuizAnswer answer, boolean columnEmptyValue) {
        ContentValues values = answer.toContentValues(columnEmptyValue);
        String where;
        
        if (UserSession.isLoggedIn()) {
            String userId = UserSession.getUserId(context);
            // Put before the existence check so that both the update and the insert path write the
            // user id.
            values.put(USER_ID, userId);
        }

        // hasAnswer builds the same where string as the branch below, so the update targets
        // exactly the rows the check found.
        if (hasAnswer(answer.bookId, answer.page, answer.quizIndex)) {
            if (UserSession.isLoggedIn()) {
                String userId = UserSession.getUserId(context);
                where = forUserQuizAnswer(userId, answer.bookId,
                        answer.page, answer.quizIndex);
            } else {
                where = forQuizAnswer(answer.bookId,
                        answer.page, answer.quizIndex);
            }

            updateValues(where, values);

        } else {
            insertValues(values);
        }
    }
}
