package com.taldaro.viewer.view.audio;

import com.taldaro.viewer.video.subtitle.SubtitleCue;

import java.util.ArrayList;

/**
 * State object for preserving the attached script list across changes in the view.
 */

public class ScriptState {

    public ArrayList<SubtitleCue> items;
    public boolean enabled;

    /**
     * Keeps the given list as is. items may be null when no script state was saved.
     */
    public ScriptState(ArrayList<SubtitleCue> items, boolean scriptEnabled) {
        this.items = items;
        this.enabled = scriptEnabled;
    }

}
