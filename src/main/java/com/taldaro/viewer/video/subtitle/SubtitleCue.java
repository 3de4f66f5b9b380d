/*
 * Mutable caption record. The constructor sets the text, times and lineBreak, and leaves track and
 * textView null.
 */
package com.taldaro.viewer.video.subtitle;

import android.widget.TextView;

/**
 * One timed caption: its text (may hold simple HTML), start (inclusive) and end (exclusive).
 * lineBreak 1 means the cue ends a line of the karaoke script, 2 that the line goes on.
 */
public class SubtitleCue {
  public String text;
  public Timestamp start;
  public Timestamp end;
  public int lineBreak;
  public Track track;
  /** The view that shows this cue in the karaoke script, set when the script is rendered. */
  public TextView textView;

  public SubtitleCue(String text, Timestamp start, Timestamp end, int lineBreak) {
    this.text = text;
    this.start = start;
    this.end = end;
    this.lineBreak = lineBreak;
  }

  /**
   * Marks the cue's view as selected; textView must already be set, or this throws
   * NullPointerException, and clearHighlight has the same need.
   */
  public void highlight() {
    textView.setSelected(true);
  }

  public void clearHighlight() {
    textView.setSelected(false);
  }
}
