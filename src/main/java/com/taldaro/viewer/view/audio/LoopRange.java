/*
 * Loop range over audio positions: a mode code plus start and end bounds. advanceMode steps
 * through the consecutive codes from OFF to ON to ENDED, and reset and clear go back to OFF with
 * zero bounds.
 */
package com.taldaro.viewer.view.audio;

/**
 * State object for repeatedly playing a range of audio.
 */
abstract public class LoopRange {

    public static final int MODE_OFF = 500;
    public static final int MODE_ON = 501;
    public static final int MODE_ENDED = 502;

    private int mode = MODE_OFF;
    private long start = 0;
    private long end = 0;

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public int getMode() {
        return mode;
    }

    public AudioListener toLoopState() {
        return new AudioListener(mode, start, end);
    }

    public boolean isOutOfRange(long time) {
        // Both bounds are inclusive: with start 1000 and end 2000, 2000 is in range and 2001 is
        // out.
        return time < start || time > end;
    }

    public boolean isEnded() {
        return mode == MODE_ENDED;
    }

    protected void swapBounds() {
        // Exchanges start and end in place, for example to reorder bounds that were set the wrong
        // way round.
        long tmp = end;
        end = start;
        start = tmp;
    }

    //  Resets the range to loop off.
    public void reset() {
        mode = MODE_OFF;
        start = 0;
        end = 0;
    }

    public void clear() {
        start = 0;
        end = 0;
        mode = MODE_OFF;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void advanceMode() {
        mode++;
    }

}
