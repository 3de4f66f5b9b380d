/*
 * Plain record filled by the constructor: source goes to title, position to offset, speed to
 * volume, shown to muted, and looping to looping.
 */
package com.taldaro.viewer.view.audio;

/**
 * Snapshot of the audio being played: its source, position (ms), speed, and whether the view was
 * shown and looping.
 */
public class AudioSourceInfo {

    public String title;
    public long offset;
    public float volume;
    public boolean muted;
    public boolean looping;

    public AudioSourceInfo(String source, long position, float speed, boolean playing, boolean shown, boolean looping) {
        this.title = source;
        this.offset = position;
        this.volume = speed;
        this.muted = shown;
        this.looping = looping;
    }
}
