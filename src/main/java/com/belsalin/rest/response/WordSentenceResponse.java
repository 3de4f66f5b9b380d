/*
 * Reply with a list of WordSentence rows and a total count.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.WordSentence;

import java.util.ArrayList;

public class WordSentenceResponse extends BaseResponse {
    public int totalCount;
    public ArrayList<WordSentence> wordSentences;
}
