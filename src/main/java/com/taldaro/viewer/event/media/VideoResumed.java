package com.taldaro.viewer.event.media;

/**
 * Asks the video panel to seek to the saved position and play.
 */
public class VideoResumed {
}
