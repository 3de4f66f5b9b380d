package com.taldaro.viewer.event.playback;

/**
 * Posted when audio is paused.
 */
public class AudioPauseEvent {
}
