/*
 * Stores per-user exercise progress in the gradebook table: a state plus revealed and submitted
 * flags, keyed by the current user's id and an exercise id. Reads go through getExerciseValue,
 * which fetches one integer column and treats a missing row as 0. So an unknown exercise reads as
 * STATE_NONE, not revealed and not submitted. Writes build a base row with uid and exercise_id,
 * add the changed columns and upsert it under the same user-and-exercise clause.
 */
package com.taldaro.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taldaro.session.UserSession;

public class GradebookDao extends BaseDbHelper {
    public static final int STATE_NONE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_DONE = 3;

    @SuppressLint("StaticFieldLeak")
    private static volatile GradebookDao instance;

    private GradebookDao(Context context) {
        super(context);
        this.context = context;
        this.table = "gradebook";
    }

    public static GradebookDao getInstance(Context context) {
        if (instance == null) {
            synchronized (GradebookDao.class) {
                if (instance == null) {
                    instance = new GradebookDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * field becomes the only projected column, so getInt(0) reads it. The first row wins, and a
     * missing row or an exception leaves 0.
     */
    private int getExerciseValue(String exerciseId, String field) {
        int result = 0;
        Cursor cursor = null;

        try {
            cursor = getDatabase().query("gradebook", getSelectionArgs(field),
                    SqlWhere.forUserExercise(UserSession.getUserId(context), exerciseId), null, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public ContentValues buildExerciseValues(String uid, String exerciseId) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("exercise_id", exerciseId);

        return values;
    }

    public int getExerciseState(String exerciseId) {
        return getExerciseValue(exerciseId, "exercise_state");
    }

    public boolean isRevealed(String exerciseId) {
        return getExerciseValue(exerciseId, "exercise_revealed") == 1;
    }

    public boolean isSubmitted(String exerciseId) {
        return getExerciseValue(exerciseId, "exercise_submitted") == 1;
    }

    /**
     * Marks the exercise done and revealed in one upsert; the submitted flag is not included in
     * the values.
     */
    public void revealExercise(String exerciseId) {
        String uid = UserSession.getUserId(context);
        ContentValues values = buildExerciseValues(uid, exerciseId);

        values.put("exercise_state", STATE_DONE);
        values.put("exercise_revealed", 1);

        upsert(SqlWhere.forUserExercise(uid, exerciseId), values);
    }

    public void submitExercise(String exerciseId) {
        String uid = UserSession.getUserId(context);
        ContentValues values = buildExerciseValues(uid, exerciseId);

        // 1 is the same value as STATE_STARTED.
        values.put("exercise_state", 1);
        values.put("exercise_submitted", 1);

        upsert(SqlWhere.forUserExercise(uid, exerciseId), values);
    }

    /**
     * Writes only the submitted flag and puts no exercise_state, unlike submitExercise, which also
     * sets the state to 1.
     */
    public void markSubmitted(String exerciseId) {
        String uid = UserSession.getUserId(context);
        ContentValues values = buildExerciseValues(uid, exerciseId);

        values.put("exercise_submitted", 1);

        upsert(SqlWhere.forUserExercise(uid, exerciseId), values);
    }

    public void setExerciseState(String exerciseId, int state) {
        String uid = UserSession.getUserId(context);
        ContentValues values = buildExerciseValues(uid, exerciseId);

        values.put("exercise_state", state);

        upsert(SqlWhere.forUserExercise(uid, exerciseId), values);
    }

    /**
     * Wraps the field name as a one-element column array for the query projection.
     */
    private String[] getSelectionArgs(String field) {
        return new String[]{field};
    }
}
