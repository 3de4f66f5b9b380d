/*
 * Decides whether a book counts as completed from five stage flags, read either from the Book
 * itself or from a separate Study record, using the same rules in both overloads.
 */
package com.belsalin.util2;

import android.text.TextUtils;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Study;

public class MdrProgress {

    public static boolean isCompleted(Book book) {
        boolean completed = false;
        // With mdr_support 1 and both game zip URLs set, all five flags must sum to 5; with
        // mdr_support 1 otherwise, stages 2 to 4 must sum to 3; without it, stage 3 alone decides.
        if (book.mdr_support == 1) {
            if (!TextUtils.isEmpty(book.prev_game_zip_url) && !TextUtils.isEmpty(book.rev_game_zip_url)) {
                // The sums assume flags of 0 or 1; flags 1,1,1,1,0 give 4, so the book is not
                // complete.
                if ((book.s1c+book.s2c+book.s3c+book.s4c+book.s5c) == 5) {
                    completed = true;
                }
            } else if ((book.s2c+book.s3c+book.s4c) == 3) {
                completed = true;
            }
        } else {
            if (book.s3c == 1) {
                completed = true;
            }
        }
        return completed;
    }

    public static boolean isCompleted(Book book, Study study) {
        boolean completed = false;
        // Same rules, but the stage flags come from study while mdr_support and the URLs still
        // come from book.
        if (book.mdr_support == 1) {
            if (!TextUtils.isEmpty(book.prev_game_zip_url) && !TextUtils.isEmpty(book.rev_game_zip_url)) {
                if ((study.s1c+study.s2c+study.s3c+study.s4c+study.s5c) == 5) {
                    completed = true;
                }
            } else if ((study.s2c+study.s3c+study.s4c) == 3) {
                completed = true;
            }
        } else {
            if (study.s3c == 1) {
                completed = true;
            }
        }
        return completed;
    }
}
