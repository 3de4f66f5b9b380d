/*
 * Copies the track map's keys into a new array, empty when there are none.
 */
package com.taldaro.viewer.video.subtitle;

/**
 * The names of a result's tracks.
 */
public class TrackNameList {
  public String[] collect(ParseResult result) {
    return result.tracks.keySet().toArray(new String[0]);
  }
}
