/*
 * Reply for one book: the Book itself, the user's Study record, totals for words, sentences,
 * keywords and memory words, and the lists of those words, sentences and keywords.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Keyword;
import com.belsalin.rest.response.dao.Sentence;
import com.belsalin.rest.response.dao.Study;
import com.belsalin.rest.response.dao.Word;

import java.util.ArrayList;

public class BookResponse extends BaseResponse {
    public Book book;
    public Study study;
    public int totalWord;
    public int totalSentence;
    public int totalKeyword;
    public int memoryWord;
    public ArrayList<Word> words;
    public ArrayList<Sentence> sentences;
    public ArrayList<Keyword> keywords;
}
