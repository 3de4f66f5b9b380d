/*
 * Base LinearLayout for audio controls that drives the shared AudioFragment and keeps the view's
 * own playback speed, visibility and loop flags. Subclasses call the protected methods. Those
 * methods pass the call to the fragment when one is held, and play, resume and pause also post
 * events on EventBus. Speed is chosen by stepping an index through a fixed table, and applySpeed
 * pushes the chosen value to the fragment. The flags and the fragment's playback are saved into an
 * AudioViewState and read back from it on restore.
 */
package com.taldaro.viewer.view.audio;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.VideoArgs.AudioState;
import com.taldaro.viewer.event.VideoArgs.EmptyHolder;
import com.taldaro.viewer.event.VideoArgs.SessionSnapshot;
import com.taldaro.viewer.event.playback.AudioPauseEvent;
import com.taldaro.viewer.event.playback.AudioPlayEvent;
import com.taldaro.viewer.player.AudioPlayer;

/**
 * Base view controlling audio playback through the retained AudioFragment.
 */
abstract public class AudioControlView extends LinearLayout {

    /**
     * Index 5 of SPEEDS is 1.0f, so a new view starts at normal speed and resetSpeed returns to
     * it.
     */
    private static final int DEFAULT_SPEED_INDEX = 5;
    /**
     * Eleven steps from 0.5x to 1.5x in 0.1 increments; speedUp and speedDown move one entry and
     * stop at either end.
     */
    private static final float[] SPEEDS = {
            0.5f,
            0.6f,
            0.7f,
            0.8f,
            0.9f,
            1.0f,
            1.1f,
            1.2f,
            1.3f,
            1.4f,
            1.5f
    };

    /**
     * Null until attachFragment adds a new fragment, or until restore or setLayoutMode fetches the
     * singleton. Each delegating method checks it and otherwise returns a neutral value (STOP, 0,
     * null or false).
     */
    private AudioFragment fragment;

    private int speedIndex = DEFAULT_SPEED_INDEX;
    private float audioSpeed = SPEEDS[DEFAULT_SPEED_INDEX];
    private boolean shown = false;
    private boolean looping = false;
    /**
     * Only mode 1 has an effect in setLayoutMode; the default of 2 causes no speed sync.
     */
    private int layoutMode = 2;

    public AudioControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the framework call onSaveInstanceState and onRestoreInstanceState; Android saves
        // view state only for views that also have an id.
        super.setSaveEnabled(true);
        attachFragment(context);
    }

    /**
     * The context must be an Activity, or the cast throws. The fragment is created and added only
     * when none with AudioFragment.TAG is registered yet.
     */
    private void attachFragment(Context context) {
        Activity activity = (Activity) context;
        FragmentManager manager = activity.getFragmentManager();
        if (manager != null
                && manager.findFragmentByTag(AudioFragment.TAG) == null) {
            fragment = AudioFragment.getInstance();
            manager.beginTransaction()
                    .add(fragment, AudioFragment.TAG)
                    .commit();
        }
    }

    protected void addAudioListener(AudioPlayer.Listener listener) {
        if (fragment != null) {
            fragment.addAudioListener(listener);
        }
    }

    public void stopLooping() {
        looping = false;
    }

    protected void speedUp() {
        // At index 10 (1.5f), 10 + 1 is not below 11, so nothing changes.
        if (speedIndex + 1 < SPEEDS.length) {
            speedIndex++;
            applySpeed();
        }
    }

    public void hide() {
        super.setVisibility(GONE);
        shown = false;
    }

    public boolean isShowing() {
        return shown;
    }

    public boolean isLooping() {
        return looping;
    }

    public float getAudioSpeed() {
        return audioSpeed;
    }

    protected AudioPlayer.PlayState getAudioState() {
        return fragment != null ? fragment.getState() : AudioPlayer.PlayState.STOP;
    }

    protected long getCurrentPosition() {
        return fragment != null ? fragment.getPosition() : 0;
    }

    protected float getDisplayedAudioSpeed() {
        return SPEEDS[speedIndex];
    }

    protected long getDuration() {
        return fragment != null ? fragment.getDuration() : 0;
    }

    @Override
    public int getLayoutMode() {
        return layoutMode;
    }

    protected float getPlaySpeed() {
        return audioSpeed;
    }

    protected String getSource() {
        return fragment != null ? fragment.getSource() : null;
    }

    protected boolean isAudioPlaying() {
        return fragment != null && fragment.isPlaying();
    }

    public void startLooping() {
        looping = true;
    }

    /**
     * The event is posted only after the fragment handles the call. When no fragment is held,
     * nothing is posted; playAudio and resumeAudio follow the same rule.
     */
    protected void pauseAudio() {
        if (fragment != null) {
            fragment.pause();
            EventBus.post(new AudioPauseEvent());
        }
    }

    protected void playAudio(String source) {
        if (fragment != null) {
            fragment.play(source);
            EventBus.post(new AudioPlayEvent());
        }
    }

    protected void removeAudioListener(AudioPlayer.Listener listener) {
        if (fragment != null) {
            fragment.removeAudioListener(listener);
        }
    }

    protected void resumeAudio(long position) {
        if (fragment != null) {
            fragment.resume(position);
            EventBus.post(new AudioPlayEvent());
        }
    }

    protected void rewindAudio() {
        if (fragment != null) {
            fragment.rewind();
        }
    }

    protected void seekAudio(long millis) {
        if (fragment != null) {
            fragment.seekTo(millis);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Fetches the singleton whether or not attachFragment set one, so the delegating methods
        // work after a restore.
        fragment = AudioFragment.getInstance();
        if (state instanceof AudioViewState) {
            AudioViewState s = (AudioViewState) state;
            super.onRestoreInstanceState(s.getSuperState());
            shown = s.shown;
            looping = s.looping;
            if (shown) {
                // post() defers the event until the view's message queue runs, after restore has
                // returned; subscribers receive the whole saved snapshot.
                post(() -> EventBus.post(new AudioState(s)));
            } else {
                // A hidden view restores only its speed. It skips 1.0 because that is already the
                // default index.
                float speed = s.audioSpeed;
                if (speed != 1f) {
                    setAudioSpeed(speed);
                }
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        // The constructor reads play state, speed, position and source straight from the fragment,
        // so a fragment must be held here. Its fields for shown, looping and layout mode are set
        // afterwards.
        AudioViewState s = new AudioViewState(
                state,
                fragment,
                getLoopState(),
                getScriptState());
        s.looping = looping;
        s.shown = shown;
        s.layoutMode = layoutMode;
        return s;
    }

    /**
     * Either of these may return null; AudioViewState then stores loop mode MODE_OFF with bounds
     * 0, and no scripts with script disabled.
     */
    protected abstract AudioListener getLoopState();

    protected abstract ScriptState getScriptState();

    @com.squareup.otto.Subscribe
    public abstract void onAudioLinkClicked(SessionSnapshot snapshot);

    @com.squareup.otto.Subscribe
    public abstract void onAudioViewClose(EmptyHolder holder);

    protected void applySpeed() {
        // The chained assignment updates audioSpeed even without a fragment, so getAudioSpeed
        // shows the choice before any fragment exists.
        float speed = audioSpeed = SPEEDS[speedIndex];
        if (fragment != null) {
            fragment.setPlaySpeed(speed);
        }
    }

    protected void resetSpeed() {
        speedIndex = DEFAULT_SPEED_INDEX;
        applySpeed();
    }

    protected void setAudioSpeed(float speed) {
        // Matches by exact float equality: 1.2f selects index 7. A value such as 0.75f matches
        // nothing, so the index stays and applySpeed re-sends the current table value.
        for (int i = 0; i < SPEEDS.length; i++) {
            if (SPEEDS[i] == speed) {
                speedIndex = i;
                break;
            }
        }
        applySpeed();
    }

    @Override
    public void setLayoutMode(int mode) {
        layoutMode = mode;
        // Mode 1 makes sure a fragment is held, then copies its current speed into the stepped
        // index, except at 1.0.
        if (mode == 1) {
            if (fragment == null) {
                fragment = AudioFragment.getInstance();
            }
            if (fragment.getPlaySpeed() != 1f) {
                setAudioSpeed(fragment.getPlaySpeed());
            }
        }
    }

    public void show() {
        super.setVisibility(VISIBLE);
        shown = true;
    }

    protected void speedDown() {
        if (speedIndex > 0) {
            speedIndex--;
            applySpeed();
        }
    }

    protected void stopAudio() {
        if (fragment != null) {
            fragment.stop();
        }
    }

    // Hook for subclasses; does nothing by default.
    protected void refresh() {
    }

}
