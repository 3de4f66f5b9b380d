/*
 * Headless, retained fragment that owns the one AudioPlayer the audio views control. getInstance
 * returns a process-wide singleton, and onDestroy clears it so the next call builds a fresh one.
 * Methods that use the player check it for null. play replaces the player and keeps the previous
 * speed. Between onResume and onPause it is registered on EventBus, and it pauses audio when a
 * video resumes.
 */
package com.taldaro.viewer.view.audio;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.playback.VideoResumeEvent;
import com.taldaro.viewer.player.AudioPlayer;

public class AudioFragment extends Fragment {

    public static final String TAG = "AudioFragment";
    public static final int SEEK_STEP_MS = 5000;
    private static AudioFragment instance;
    /**
     * True after a pause while the activity is not finishing, for example a configuration change;
     * cleared 180 ms after the next resume.
     */
    private static boolean recentlyPaused = false;
    private AudioPlayer player;
    private String source;

    public static AudioFragment getInstance() {
        if (instance == null) {
            synchronized (AudioFragment.class) {
                if (instance == null) {
                    instance = new AudioFragment();
                }
            }
        }
        return instance;
    }

    public static boolean isRecentlyPaused() {
        return recentlyPaused;
    }

    public void addAudioListener(AudioPlayer.Listener listener) {
        if (player != null) {
            player.addAudioListener(listener);
        }
    }

    public long getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public float getPlaySpeed() {
        return player != null ? player.getPlaySpeed() : 1f;
    }

    public String getSource() {
        return source;
    }

    public AudioPlayer.PlayState getState() {
        return player != null ? player.getState() : AudioPlayer.PlayState.STOP;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void play(Context context, String source) {
        // Carries the old player's speed over, so if the old one ran at 1.2 the new one starts at
        // 1.2; with no player it starts at 1.0.
        float speed = player == null ? 1f : player.getPlaySpeed();
        if (player != null) {
            player.stop();
        }
        player = new AudioPlayer();
        player.setPlaySpeed(speed);
        player.play(context, source);
        this.source = source;
    }

    public void play(String source) {
        play(getActivity(), source);
    }

    public void removeAudioListener(AudioPlayer.Listener listener) {
        if (player != null) {
            player.removeAudioListener(listener);
        }
    }

    public void resume(long position) {
        if (player != null) {
            player.resume(position);
        }
    }

//    Android Life-cycle

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keeps this fragment, and the player it holds, across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Speed goes back to 1.0 before the player is stopped and dropped.
            player.setPlaySpeed(1f);
            player.stop();
            player = null;
        }
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        recentlyPaused = !getActivity().isFinishing();
        EventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(
                () -> recentlyPaused = false, 180);
        EventBus.register(this);
    }

    @com.squareup.otto.Subscribe
    public void onVideoResume(VideoResumeEvent event) {
        if (isPlaying()) {
            pause();
        }
    }

    public void rewind() {
        if (player != null) {
            // Passes the fixed 5000 ms step; what AudioPlayer does with it is up to that class.
            player.rewind(SEEK_STEP_MS);
        }
    }

    public void seekTo(long millis) {
        if (player != null) {
            player.seekTo(millis);
        }
    }

    public void setPlaySpeed(float speed) {
        if (player != null) {
            player.setPlaySpeed(speed);
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

}
