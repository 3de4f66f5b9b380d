/*
 * Handles SRT in both directions. Reading delegates to the shared VttParser cue reader, which
 * accepts the comma before the milliseconds; collect writes numbered blocks back out.
 */
package com.taldaro.viewer.video.subtitle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads and writes SubRip (.srt) files: numbered blocks of "hh:mm:ss,mmm --> hh:mm:ss,mmm" and
 * text lines, separated by blank lines.
 */
public class SrtParser {

  /**
   * The name is not used; the stream is read as UTF-8 and closed.
   */
  public ParseResult parseFile(String name, InputStream stream) throws IOException {
    return VttParser.parseCues(stream);
  }

  /**
   * The lines of an SRT file holding the result's cues in start order.
   */
  public String[] collect(ParseResult result) {
    ArrayList<String> lines = new ArrayList<>();
    // Blocks are numbered from 1 in the map's iteration order; the map keys themselves are never
    // written.
    int index = 1;
    for (SubtitleCue cue : result.captions.values()) {
      lines.add(String.valueOf(index++));
      lines.add(format(cue.start) + " --> " + format(cue.end));
      // Splitting on <br> undoes the join made by VttParser, giving back one output line per text
      // line.
      for (String line : cue.text.split("<br>")) {
        lines.add(line);
      }
      lines.add("");
    }
    return lines.toArray(new String[0]);
  }

  private static String format(Timestamp time) {
    long ms = time.toMillis();
    // Example: 3723004 ms gives 01:02:03,004; hours are not capped at 99 and simply take more
    // digits.
    return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
  }
}
