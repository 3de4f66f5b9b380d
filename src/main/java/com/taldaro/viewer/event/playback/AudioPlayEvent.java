package com.taldaro.viewer.event.playback;

/**
 * Posted when audio starts or resumes playing, so a video pauses.
 */
public class AudioPlayEvent {
}
