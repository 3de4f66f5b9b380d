/*
 * Copies the chapter map's keys into a new array, which is empty when there are no chapters.
 */
package com.taldaro.viewer.video.subtitle;

/**
 * The names of a result's chapters.
 */
public class ChapterNameList {
  public String[] collect(ParseResult result) {
    return result.chapters.keySet().toArray(new String[0]);
  }
}
