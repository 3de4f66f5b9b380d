/*
 * Mutable holder for a track name; the field starts null.
 */
package com.taldaro.viewer.video.subtitle;

/**
 * A named track that cues of a ParseResult may belong to.
 */
public class Track {
  public String name;
}
