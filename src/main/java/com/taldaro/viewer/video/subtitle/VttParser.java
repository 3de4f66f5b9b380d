/*
 * Turns a UTF-8 subtitle stream into a ParseResult. parseCues splits the lines into blocks, addCue
 * finds each block's time line and stores a SubtitleCue under its start millisecond, and
 * parseTimestamp converts each time. A failure inside one block only marks the result, so the
 * other cues are still read.
 */
package com.taldaro.viewer.video.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a WebVTT file. Blocks are separated by blank lines; a block with a "start --> end" line is
 * a cue whose following lines are its text (joined with <br>), any other block (the WEBVTT header,
 * NOTE, STYLE) is skipped. A cue with a malformed time line is skipped and marks the result as
 * having errors.
 */
public class VttParser {

  public ParseResult parseFile(String name, InputStream stream) throws IOException {
    return parseCues(stream);
  }

  /**
   * Parses "hh:mm:ss.mmm" or "mm:ss.mmm" (a comma also separates the milliseconds, as in SRT).
   *
   * @throws IllegalArgumentException when the text is not such a time
   */
  public static Timestamp parseTimestamp(String text) {
    // Example: "01:02:03.004" gives parts 01, 02 and 03.004, and seconds 03 and 004, so
    // ((1*60+2)*60+3)*1000+4 = 3723004 ms. For "02:03,004" the hours are taken as 0.
    String[] parts = text.trim().split(":");
    String[] seconds = parts[parts.length - 1].split("[.,]");
    // The milliseconds must be exactly three characters. Non-digit fields fail in Long.parseLong
    // with NumberFormatException, itself an IllegalArgumentException. Minutes and seconds are not
    // range-checked, so "00:75.000" gives 75000.
    if (parts.length < 2 || parts.length > 3 || seconds.length != 2 || seconds[1].length() != 3) {
      throw new IllegalArgumentException("Bad timestamp: " + text);
    }
    long hours = parts.length == 3 ? Long.parseLong(parts[0]) : 0;
    long minutes = Long.parseLong(parts[parts.length - 2]);
    long millis = ((hours * 60 + minutes) * 60 + Long.parseLong(seconds[0])) * 1000 + Long.parseLong(seconds[1]);
    return new Timestamp(millis);
  }

  /**
   * Shared by SrtParser: the two formats differ only in what parseTimestamp already accepts. Cues
   * are keyed by start time; a cue starting at the same millisecond as another gets the next free
   * key. The stream is closed.
   */
  static ParseResult parseCues(InputStream stream) throws IOException {
    ParseResult result = new ParseResult();
    ArrayList<String> block = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.replace("\uFEFF", "");
        // Whitespace-only lines end a block; several in a row only produce empty blocks, which
        // addCue ignores.
        if (line.trim().isEmpty()) {
          addCue(result, block);
          block.clear();
        } else {
          block.add(line);
        }
      }
      addCue(result, block);
    }
    return result;
  }

  private static void addCue(ParseResult result, ArrayList<String> block) {
    int timeLine = 0;
    // Lines before the first one holding -->, such as an SRT cue number, are dropped.
    while (timeLine < block.size() && !block.get(timeLine).contains("-->")) {
      timeLine++;
    }
    if (timeLine == block.size()) {
      return;
    }
    // A time line with nothing after --> splits into a single element, so times[1] throws
    // ArrayIndexOutOfBoundsException, which is caught below.
    String[] times = block.get(timeLine).split("-->");
    try {
      Timestamp start = parseTimestamp(times[0]);
      // Cue settings (VTT) follow the end time after a space.
      Timestamp end = parseTimestamp(times[1].trim().split("\\s+")[0]);
      String text = String.join("<br>", block.subList(timeLine + 1, block.size()));
      // Example: two cues starting at 1000 ms get keys 1000 and 1001, and a later cue at 1001 then
      // moves to 1002; the cue's own times stay exact.
      int key = (int) start.toMillis();
      while (result.captions.containsKey(key)) {
        key++;
      }
      result.captions.put(key, new SubtitleCue(text, start, end, 1));
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      result.hasErrors = true;
    }
  }
}
