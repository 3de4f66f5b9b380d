/*
 * Keyword rows for a grouped word list. The helpers can be chained: filter keeps the targeted
 * rows, sort orders them by word, and addHeaders puts a header row before each word.
 */
package com.belsalin.rest.response.dao;

import java.util.ArrayList;
import java.util.Collections;

public class Keyword {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_SENTENCE = 2;

    public int type = TYPE_SENTENCE;

    public int bidx;
    public String book_title;
    public String lev_title;
    public String ser_title;
    public int word_idx;
    public String word;
    public int sent_idx;
    public String sentence;
    public int mdr_targeted;
    public String audio_path;

    /**
     * Sorts in place while ignoring case and returns the same list; every word must be non-null.
     */
    public static ArrayList<Keyword> sort(ArrayList<Keyword> keywords) {
        if (keywords == null || keywords.isEmpty())
            return keywords;
        Collections.sort(keywords, (o1, o2) -> o1.word.compareToIgnoreCase(o2.word));
        return keywords;
    }

    /**
     * Builds a new list of the non-null rows whose mdr_targeted is 1; null input gives an empty
     * list.
     */
    public static ArrayList<Keyword> filter(ArrayList<Keyword> keywords) {
        ArrayList<Keyword> copy = new ArrayList<>();
        if (keywords == null)
            return copy;

        for (Keyword keyword : keywords) {
            if (keyword == null)
                continue;
            if (keyword.mdr_targeted == 1)
                copy.add(keyword);
        }
        return copy;
    }

    /**
     * The check is exact and case-sensitive, so each word gets one header, placed at its first
     * row. For example, [a, a, b] becomes [H:a, a, a, H:b, b]. The groups only hold together if
     * the input is sorted first.
     */
    public static ArrayList<Keyword> addHeaders(ArrayList<Keyword> keywords) {
        ArrayList<String> added = new ArrayList<>();
        ArrayList<Keyword> copy = new ArrayList<>();

        if (keywords == null)
            return copy;



        for (int i = 0; i < keywords.size(); ++i) {
            Keyword current = keywords.get(i);

            if (!added.contains(current.word)) {
                Keyword header = new Keyword();
                header.type = TYPE_HEADER;
                header.word = current.word;
                added.add(current.word);
                copy.add(header);
            }
            copy.add(current);
        }
        return copy;
    }
}
