/*
 * Mutable holder for a chapter name; the field starts null.
 */
package com.taldaro.viewer.video.subtitle;

/**
 * A named chapter of a ParseResult.
 */
public class Chapter {
  public String name;
}
