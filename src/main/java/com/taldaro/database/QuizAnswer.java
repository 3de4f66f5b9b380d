/*
 * Maps an answered row to a QuizAnswer and back.
 */
package com.taldaro.database;

import android.content.ContentValues;
import android.database.Cursor;

public class QuizAnswer {
    public String bookId;
    public int page;
    public int quizIndex;
    public String quizAnswer;
    public boolean quizResult;

    public QuizAnswer() {
    }

    /**
     * quiz_answer is added only when answer is true, so an update can change the result without
     * touching the stored answer; on insert, the column default of '' applies. uid is not written,
     * and quizResult is stored as 1 or 0.
     */
    public ContentValues toContentValues(boolean answer) {
        ContentValues values = new ContentValues();

        values.put("bid", bookId);
        values.put("page", page);
        values.put("quiz_index", quizIndex);
        values.put("quiz_result", quizResult);

        if (answer) {
            values.put("quiz_answer", quizAnswer);
        }

        return values;
    }


    public QuizAnswer(Cursor cursor) {



        if (null != cursor) {
            this.quizIndex = cursor.getInt(cursor.getColumnIndex("quiz_index"));
            this.bookId = cursor.getString(cursor.getColumnIndex("bid"));
            this.page = cursor.getInt(cursor.getColumnIndex("page"));
            this.quizAnswer = cursor.getString(cursor.getColumnIndex("quiz_answer"));
            // Any non-zero stored value reads as true.
            this.quizResult = cursor.getInt(cursor.getColumnIndex("quiz_result")) != 0;

        }

    }
}
