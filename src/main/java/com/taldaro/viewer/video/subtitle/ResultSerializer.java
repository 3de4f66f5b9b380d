/*
 * Joins the SrtParser lines with newlines and encodes them as UTF-8; each cue's trailing empty
 * line becomes the blank line that separates blocks.
 */
package com.taldaro.viewer.video.subtitle;

import java.nio.charset.StandardCharsets;

/**
 * Writes a result's cues as the bytes of an SRT file.
 */
public class ResultSerializer {
  public byte[] serialize(ParseResult result) {
    return String.join("\n", new SrtParser().collect(result)).getBytes(StandardCharsets.UTF_8);
  }
}
