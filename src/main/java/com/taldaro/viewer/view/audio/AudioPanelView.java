package com.taldaro.viewer.view.audio;

import android.content.Context;
import android.util.AttributeSet;

import com.taldaro.viewer.event.VideoArgs.EmptyHolder;
import com.taldaro.viewer.event.VideoArgs.SessionSnapshot;

/**
 * The audio panel of the focus and exercise screens: shows itself and plays the audio that a
 * link opens, and stops and hides on close. It keeps no loop range or script.
 */
public class AudioPanelView extends AudioControlView {

    public AudioPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AudioListener getLoopState() {
        return null;
    }

    @Override
    protected ScriptState getScriptState() {
        return null;
    }

    @Override
    public void onAudioLinkClicked(SessionSnapshot snapshot) {
        show();
        playAudio(snapshot.path);
    }

    @Override
    public void onAudioViewClose(EmptyHolder holder) {
        stopAudio();
        hide();
    }
}
