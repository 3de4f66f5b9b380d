/*
 * Holds the listener interface through which KaraokeView reports a tapped caption's start time in
 * milliseconds.
 */
package com.taldaro.viewer.view.karaoke;

public class KaraokeCallbacks {
  public interface OnCaptionClickListener {

    void onCaptionClick(int position);
  }
}
