package com.taldaro.viewer.quiz.util;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.taldaro.viewer.answer.ChoiceBox;
import com.taldaro.viewer.answer.WordSlot;
import com.taldaro.viewer.ui.link.MatchDotView;
import com.taldaro.viewer.ui.link.SequenceDotView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import lib.xmlparser.LObject;

/**
 * Provides utilities for constructing and parsing quiz input formats used by the viewer.
 *
 * <p>Static helpers centralize separators, symbol sets, and parsing logic so
 * quiz entries, responses, and UI labels can be serialized and restored
 * consistently throughout the viewer.</p>
 *
 */
public class QuizFormat {
  private static final String NEWLINE = "\n";
  public static final String OPTION_SEPARATOR = "|";
  public static final char OPTION_SEPARATOR_CHAR = '|';
  public static final String COMMA = ",";
  public static final String GROUP_SEPARATOR = "||";
  public static final String FIELD_SEPARATOR = "::";

  /**
   * Label sets are indexed by position. The m sets have six labels; the s sets have two to four.
   */
  private static HashMap<String, String[]> symbolSets = new HashMap<>();

  static {
    // The field initializer has already run, so this branch never executes.
    if (symbolSets == null) {
      symbolSets = new HashMap<>();
    }

    symbolSets.put("m0", new String[] { "1", "2", "3", "4", "5", "6" });
    symbolSets.put("m1", new String[] { "1", "2", "3", "4", "5", "6" });
    symbolSets.put("m2", new String[] { "\u2474", "\u2475", "\u2476", "\u2477", "\u2478", "\u2479" });
    symbolSets.put("m3", new String[] { "a", "b", "c", "d", "e", "f" });
    symbolSets.put("m4", new String[] { "\u249c", "\u249d", "\u249e", "\u249f", "\u24a0", "\u24a1" });
    symbolSets.put("m5", new String[] { "\u3260", "\u3261", "\u3262", "\u3263", "\u3264", "\u3265" });
    symbolSets.put("m6", new String[] { "\u3200", "\u3201", "\u3202", "\u3203", "\u3204", "\u3205" });
    symbolSets.put("m7", new String[] { "\uAC00", "\uB098", "\uB2E4", "\uB77C", "\uB9C8", "\uBC14" });

    symbolSets.put("s0", new String[] { "O", "X" });
    symbolSets.put("s1", new String[] { "O", "\u25b3" });
    symbolSets.put("s2", new String[] { "O", "X", "\u25B3" });
    symbolSets.put("s3", new String[] { ">", "<" });
    symbolSets.put("s4", new String[] { ">", "<", "=" });
    symbolSets.put("s5", new String[] { "+", "-", "\u00D7", "\u00F7" });
    symbolSets.put("s6", new String[] { "\u222a", "\u2229" });
    symbolSets.put("s7", new String[] { "T", "F"});
    symbolSets.put("s8", new String[] { "\u2713", "\u2717" });
  }

  /**
   * Returns a comma-separated string of symbol labels corresponding to checked booleans.
   *
   * <p>Iterates the provided booleans and appends labels from `symbolSets` for which
   * the corresponding flag is true.</p>
   *
   */
  public static String joinCheckedLabels(String setKey, boolean[] checks) {
    // Example: "m3" with {true, false, true} gives "a, c". An unknown key, or more checks than
    // labels, throws.
    StringBuilder sb = new StringBuilder();
    if (checks != null) {
      for (int i = 0, len = checks.length; i < len; i++) {
        boolean checked = checks[i];
        if (checked) {
          if (sb.length() > 0) sb.append(", ");
          sb.append(symbolSets.get(setKey)[i]);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Removes at most one trailing c; a null or empty builder is left as is.
   */
  public static void removeTrailingChar(StringBuilder s, char c) {
    if (s == null || s.length() <= 0) return;

    if (s.charAt(s.length() - 1) == c) {
      s.deleteCharAt(s.length() - 1);
    }
  }

  /**
   * Format "q:i,j|q:i". "1:0,2|3:1" gives {1:{0,2}, 3:{1}}. Groups without exactly one ':' are
   * skipped, and a non-numeric value drops its whole group.
   */
  public static HashMap<Integer, SparseBooleanArray> parseSelectionMap(String answerMapString) {
    HashMap<Integer, SparseBooleanArray> selectionMap = new HashMap<>();

    // Each item separated by a group separator which is "|"
    StringTokenizer groupToken = new StringTokenizer(answerMapString, QuizFormat.OPTION_SEPARATOR);

    while (groupToken.hasMoreTokens()) {
      // Split a group into two parts by ":". (e.g., 1:0,1,2,3)
      // The first part is question number and second is group answers.
      String[] keyValues = groupToken.nextToken().split(":");
      if (keyValues == null || keyValues.length != 2) continue;

      int questionNumber = -1;

      try {
        questionNumber = Integer.valueOf(keyValues[0]);

        // The second part is comma-separated entry index numbers.
        // To simplify tracking user's checked/unchecked entry states better,
        // group answers of each entry will be managed by SparseBooleanArray.
        String[] entries = keyValues[1].split(QuizFormat.COMMA);
        SparseBooleanArray answers = new SparseBooleanArray();
        for (String entry : entries) {
          answers.put(Integer.valueOf(entry), true);
        }
        selectionMap.put(questionNumber, answers);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }

    return selectionMap;
  }

  /**
   * Parses a multi-record response string into triplets of tokens.
   *
   * <p>The input is split on the GROUP_SEPARATOR to produce records, each
   * expected to contain three fields separated by FIELD_SEPARATOR.
   * Only records with exactly three fields are returned.</p>
   *
   */
  public static ArrayList<String[]> parseTriplets(String rawData) {
    // StringTokenizer splits on each single '|', not on the pair, and drops empty tokens. A '|'
    // inside a field therefore breaks that record.
    StringTokenizer groupTokenizer = new StringTokenizer(rawData, QuizFormat.GROUP_SEPARATOR);
    ArrayList<String[]> triplets = new ArrayList<>();

    while (groupTokenizer.hasMoreTokens()) {
      // split drops trailing empties: "1::a::" gives two fields and is skipped, while "1::::true"
      // gives three.
      String[] fields = groupTokenizer.nextToken().split(QuizFormat.FIELD_SEPARATOR);

      if (fields == null || fields.length != 3) continue;

      triplets.add(fields);
    }

    return triplets;
  }

  /**
   * Splits a comma-separated string into an array of individual tokens.
   *
   * <p>Thin wrapper around String.split using the project's COMMA separator.</p>
   *
   * @param csvString comma-separated input
   * @return array of tokens (may be empty)
   */
  public static String[] splitCsv(String csvString) {
    // Trailing empties are dropped: "1,2," gives ["1","2"] and "" gives [""].
    return csvString.split(COMMA);
  }

  /**
   * "1,3" gives [1, 3] and "" gives an empty list. A non-numeric token throws
   * NumberFormatException.
   */
  public static ArrayList<Integer> parseAnswerList(LObject quizNode) {
    String csvString = quizNode.getValue("Answer");
    StringTokenizer answerTokenizer = new StringTokenizer(csvString, QuizFormat.COMMA);
    ArrayList<Integer> answerList = new ArrayList<>();

    if (answerTokenizer.countTokens() > 0) {
      answerList = new ArrayList<>();
      while (answerTokenizer.hasMoreTokens()) {
        answerList.add(Integer.valueOf(answerTokenizer.nextToken()));
      }
    }

    return answerList;
  }

  /**
   * Joins with "\n" and adds none after the last line. A null or empty list gives "".
   */
  public static String joinLines(ArrayList<String> lines) {
    StringBuilder stringBuilder = new StringBuilder();
    if (lines != null) {
      for (int i = 0, size = lines.size(); i < size; i++) {
        stringBuilder.append(lines.get(i));
        if (i + 1 != lines.size()) {
          stringBuilder.append(NEWLINE);
        }
      }
    }

    return stringBuilder.toString();
  }

  /**
   * Serializes check-box states into a single string encoding.
   *
   * <p>Each ChoiceBox state is converted to "index:checked" pairs separated
   * by commas.</p>
   *
   */
  public static String encodeChoiceStates(ChoiceBox[] states) {
    // Example output is "0:true,1:false".
    StringBuilder stringBuilder = new StringBuilder();
    if (states != null) {
      for (int i = 0, size = states.length; i < size; i++) {
        stringBuilder.append(states[i].getIndex());
        stringBuilder.append(":");
        stringBuilder.append(states[i].isChecked());

        if (i + 1 < states.length) {
          stringBuilder.append(",");
        }
      }
    }
    return stringBuilder.toString();
  }

  /**
   * Indices are 1-based and keep a trailing comma: {true, false, true} gives "1,3,".
   */
  public static String encodeIndices(boolean[] flags) {
    StringBuilder stringBuilder = new StringBuilder();
    if (flags != null) {
      for (int i = 0, nflags = flags.length; i < nflags; i++) {
        if (flags[i]) {
          stringBuilder.append(i + 1);
          stringBuilder.append(",");
        }
      }
    }
    return stringBuilder.toString();
  }

  /**
   * Empty answers are skipped and no separator trails, e.g. "a|b".
   */
  public static String joinAnswers(MatchDotView[] dotViews) {
    StringBuilder builder = new StringBuilder();

    if (dotViews != null && dotViews.length > 0) {
      for (MatchDotView dotView : dotViews) {
        String answer = dotView.getAnswer();
        if (!TextUtils.isEmpty(answer)) {
          builder.append(answer);
          builder.append(OPTION_SEPARATOR);
        }
      }
    }
    removeTrailingChar(builder, OPTION_SEPARATOR_CHAR);

    return builder.toString();
  }

  /**
   * Only true keys are listed, in the array's ascending key order. For question 2, {0:true,
   * 1:false, 3:true} gives "2:0,3". All-false gives "2:", which parseSelectionMap skips.
   */
  public static String encodeSelection(int questionIndex, SparseBooleanArray checkedItems) {
    StringBuilder stringBuilder = new StringBuilder();

    if (checkedItems != null && checkedItems.size() > 0) {
      stringBuilder.append(questionIndex);
      stringBuilder.append(":");

      for (int i = 0; i < checkedItems.size(); i++) {
        int key = checkedItems.keyAt(i);
        Boolean answer = checkedItems.get(key);
        if (answer != null && answer) {
          stringBuilder.append(key);
          stringBuilder.append(",");
        }
      }

      removeTrailingChar(stringBuilder, ',');
    }

    return stringBuilder.toString();
  }

  /**
   * Encodes an array of WordSlot inputs into the application's serialized answer format.
   *
   * <p>Non-empty slot inputs are appended with their index and a marked flag,
   * and groups are separated by the GROUP_SEPARATOR token.</p>
   *
   */
  public static String encodeWordSlots(WordSlot[] wordSlots) {
    // Produces "index::input::marked" records joined by "||", e.g. "0::cat::false||2::dog::true".
    // This is the format parseTriplets reads.
    StringBuilder encodedValues = new StringBuilder();
    for (WordSlot wordSlot : wordSlots) {
      String input = wordSlot.getInput();

      if (TextUtils.isEmpty(input)) continue;

      if (encodedValues.length() > 0) {
        encodedValues.append(QuizFormat.GROUP_SEPARATOR);
      }
      encodedValues.append(wordSlot.getIndex());
      encodedValues.append(QuizFormat.FIELD_SEPARATOR);
      encodedValues.append(input);
      encodedValues.append(QuizFormat.FIELD_SEPARATOR);
      encodedValues.append(wordSlot.isMarked());
    }
    return encodedValues.toString();
  }

  /**
   * Indices are listed in list order, comma-separated, with no trailing comma.
   */
  public static String encodeIndexList(ArrayList<SequenceDotView> dotViews) {
    StringBuilder answer = new StringBuilder();
    for (int i = 0; i < dotViews.size(); i++) {
      SequenceDotView dotView = dotViews.get(i);
      answer.append(dotView.getIndex());
      if (i + 1 < dotViews.size()) {
        answer.append(",");
      }
    }
    return answer.toString();
  }
}
