/*
 * Parcelable snapshot of an audio control view: the view's flags, the fragment's playback, and
 * optional loop and script state. The public constructor captures live values from an
 * AudioFragment and the subclass's loop and script objects. The Parcel constructor rebuilds a
 * snapshot from writeToParcel's output. The to* methods turn the fields back into AudioSourceInfo,
 * AudioListener and ScriptState objects for restoring.
 */
package com.taldaro.viewer.view.audio;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.taldaro.viewer.video.subtitle.SubtitleCue;

import java.util.ArrayList;

/**
 * State object for preserving the audio view across changes in the view.
 */
public class AudioViewState extends View.BaseSavedState {

    /**
     * The framework calls createFromParcel when it restores the saved view hierarchy.
     */
    public static final Parcelable.Creator<AudioViewState> CREATOR = new Parcelable.Creator<AudioViewState>() {
        @Override
        public AudioViewState createFromParcel(Parcel in) {
            return new AudioViewState(in);
        }

        @Override
        public AudioViewState[] newArray(int size) {
            return new AudioViewState[size];
        }
    };
    public int layoutMode = 2;
    public boolean shown;
    public boolean looping;
    public boolean audioPlaying;
    public float audioSpeed;
    public long audioPosition;
    public String audioSource;
    public boolean scriptEnabled;
    public int loopMode;
    public long loopStart;
    public long loopEnd;
    public ArrayList<SubtitleCue> scripts;

    /**
     * The fragment must be non-null. A null loop state gives MODE_OFF with bounds 0, and a null
     * script state gives no scripts with script disabled. shown, looping and layoutMode are left
     * for the caller to set.
     */
    public AudioViewState(
            Parcelable state,
            AudioFragment fragment,
            AudioListener loopState,
            ScriptState scriptState) {
        super(state);
        audioPlaying = fragment.isPlaying();
        audioSpeed = fragment.getPlaySpeed();
        audioPosition = fragment.getPosition();
        audioSource = fragment.getSource();
        scripts = scriptState != null ? scriptState.items : null;
        scriptEnabled = scriptState != null && scriptState.enabled;
        loopMode = loopState != null ? loopState.mode : LoopRange.MODE_OFF;
        loopStart = loopState != null ? loopState.start : 0;
        loopEnd = loopState != null ? loopState.end : 0;
    }

    private AudioViewState(Parcel in) {
        super(in);
        // Reads fields in exactly the order writeToParcel writes them; a change to either method
        // must be made in both. Booleans travel as bytes, 1 for true.
        shown = in.readByte() == 1;
        looping = in.readByte() == 1;
        layoutMode = in.readInt();
        audioPlaying = in.readByte() == 1;
        audioSpeed = in.readFloat();
        audioPosition = in.readLong();
        audioSource = in.readString();
        scriptEnabled = in.readByte() == 1;
        loopMode = in.readInt();
        loopStart = in.readLong();
        loopEnd = in.readLong();
    }

    public AudioSourceInfo toAudioState() {
        return new AudioSourceInfo(
                audioSource,
                audioPosition,
                audioSpeed,
                audioPlaying,
                shown,
                looping);
    }

    public AudioListener toLoopState() {
        return new AudioListener(loopMode, loopStart, loopEnd);
    }

    public ScriptState toScriptState() {
        return new ScriptState(scripts, scriptEnabled);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (shown ? 1 : 0));
        out.writeByte((byte) (looping ? 1 : 0));
        out.writeInt(layoutMode);
        out.writeByte((byte) (audioPlaying ? 1 : 0));
        out.writeFloat(audioSpeed);
        out.writeLong(audioPosition);
        out.writeString(audioSource);
        out.writeByte((byte) (scriptEnabled ? 1 : 0));
        out.writeInt(loopMode);
        out.writeLong(loopStart);
        out.writeLong(loopEnd);
    }

}
