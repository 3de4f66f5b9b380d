/*
 * Wraps a list of words in a holder whose no-argument form leaves the list null.
 */
package com.belsalin.event;

import com.belsalin.rest.response.dao.Word;

import java.util.ArrayList;

public class WordList {
  public static class WordListHolder {
    public ArrayList<Word> words;

    public WordListHolder() {
    }

    public WordListHolder(ArrayList<Word> words) {
      this.words = words;
    }
  }
}
