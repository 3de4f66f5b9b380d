package com.taldaro.viewer.event.playback;

/**
 * Posted when a video starts playing, so audio pauses.
 */
public class VideoResumeEvent {
}
