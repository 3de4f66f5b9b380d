/*
 * AudioControlView that pairs playback with a KaraokeView script. A link click shows the panel,
 * starts the audio, loads the script and starts the follow runnable. The runnable reschedules
 * itself every 100 ms on the view's queue while audio plays, and stops by itself once audio does
 * not. Closing removes the runnable before stopping the audio.
 */
package com.taldaro.viewer.view.audio;

import android.content.Context;
import android.util.AttributeSet;

import com.taldaro.viewer.event.VideoArgs.EmptyHolder;
import com.taldaro.viewer.event.VideoArgs.SessionSnapshot;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.karaoke.KaraokeView;

/**
 * The audio panel of the focus and exercise screens and of the viewer's menu: shows itself and
 * plays the audio that a link opens, with the link's script, whose part being read is
 * highlighted as the audio plays; a tap on a part plays from there. It stops and hides on close.
 * It keeps no loop range.
 */
public class AudioPanelView extends AudioControlView {

    private KaraokeView script;

    /** Highlights the script at the audio's position while it plays. */
    private final Runnable follow = new Runnable() {
        @Override
        public void run() {
            // Checked before each step, so a paused or stopped player ends the loop, which must
            // then be posted again.
            if (isAudioPlaying()) {
                script.highlightAt(getCurrentPosition());
                postDelayed(this, 100);
            }
        }
    };

    public AudioPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        script = findViewById(R.id.karaokeView);
    }

    @Override
    protected AudioListener getLoopState() {
        return null;
    }

    @Override
    protected ScriptState getScriptState() {
        // Null before inflation finishes; otherwise a fresh snapshot of the script's captions.
        return script == null ? null : new ScriptState(script.getCaptions(), script.hasCaptions());
    }

    @Override
    public void onAudioLinkClicked(SessionSnapshot snapshot) {
        show();
        playAudio(snapshot.path);
        if (script != null) {
            script.setScripts(snapshot.videos);
            // A tapped caption seeks to its position and restarts following; removing the runnable
            // before posting keeps only one follow loop scheduled, here and on repeated link
            // clicks.
            script.refreshCaptions(position -> {
                seekAudio(position);
                removeCallbacks(follow);
                post(follow);
            });
            removeCallbacks(follow);
            post(follow);
        }
    }

    @Override
    public void onAudioViewClose(EmptyHolder holder) {
        removeCallbacks(follow);
        stopAudio();
        hide();
    }
}
