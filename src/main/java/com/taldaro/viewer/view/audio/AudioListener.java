/*
 * Plain mutable record copying a loop range's mode and its millisecond bounds; the constructor
 * only assigns the three fields.
 */
package com.taldaro.viewer.view.audio;

/**
 * Snapshot of a LoopRange: its mode (LoopRange.MODE_OFF, MODE_ON or MODE_ENDED) and bounds in ms.
 */
public class AudioListener {

    public int mode;
    public long start;
    public long end;

    public AudioListener(int mode, long start, long end) {
        this.mode = mode;
        this.start = start;
        this.end = end;
    }
}
