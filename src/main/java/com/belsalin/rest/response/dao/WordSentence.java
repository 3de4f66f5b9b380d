/*
 * Row in a word-and-sentence list; type marks it as a header row or a sentence row.
 */
package com.belsalin.rest.response.dao;

public class WordSentence {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_SENTENCE = 2;

    public int type = TYPE_SENTENCE;

    public int word_idx;
    public String word;
    public int sent_idx;
    public String sentence;
    public String lev_title;
    public String book_title;
    public String ser_title;
    public int mdr_targeted;
    public String audio_path;

    /**
     * Builds a row with only type and word set, for example get(TYPE_HEADER, w) for a header; all
     * other fields keep their defaults.
     */
    static public WordSentence get(int type, String word) {
        WordSentence wordSentence = new WordSentence();
        wordSentence.type = type;
        wordSentence.word = word;
        return wordSentence;
    }

}
