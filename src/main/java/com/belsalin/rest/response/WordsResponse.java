/*
 * Reply with a list of Word items and a total count; it extends AbsResponse directly.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.Word;

import java.util.ArrayList;

public class WordsResponse extends AbsResponse {
	public int totalCount;
	public ArrayList<Word> words;
}
