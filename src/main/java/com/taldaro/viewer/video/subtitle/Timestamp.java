/*
 * Immutable millisecond value; parsing and formatting are done in VttParser and SrtParser.
 */
package com.taldaro.viewer.video.subtitle;

/**
 * A point in time of a subtitle track, in milliseconds from the start.
 */
public class Timestamp {
  private final long millis;

  public Timestamp(long millis) {
    this.millis = millis;
  }

  public long toMillis() {
    return millis;
  }
}
