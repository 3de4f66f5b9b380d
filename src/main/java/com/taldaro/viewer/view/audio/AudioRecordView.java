/*
 * Abstract LinearLayout for recording audio to a cache file and playing that file back.
 * setAudioPath must be called first: it picks the file that recording writes and playback reads.
 * One AudioRecorder and one MediaPlayer are held at a time. Starting a recording ends the previous
 * one, and playback either builds a new player or resumes a paused one. Closing the audio view, or
 * detaching it from the window, ends any recording and releases the player.
 */
package com.taldaro.viewer.view.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.event.VideoArgs.EmptyHolder;
import com.taldaro.viewer.player.AudioRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Corresponds to an embeddable component for recording audio and playing it back.
 */
abstract public class AudioRecordView extends LinearLayout {

    protected static final int MAX_DURATION = 600000;
    private String audioPath;
    private MediaPlayer player;
    private AudioRecorder recorder;

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registered before prepare(), so playback begins once the player reports it is prepared.
     */
    private void onPrepared(MediaPlayer p) {
        player.start();
    }

    protected boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }

    protected boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    protected void startPlayback(MediaPlayer.OnCompletionListener listener) {
        // A fresh player is built when none exists or the current one is at position 0. Otherwise
        // a paused player is resumed in place with start().
        if (player == null || player.getCurrentPosition() == 0) {
            try {
                File file = new File(audioPath);
                // If the file is missing, playback silently does nothing; an IOException is only
                // printed and leaves the new player unprepared.
                if (!file.exists()) {
                    return;
                }
                // The old player is stopped and released before it is replaced, so only one native
                // player is held.
                if (player != null) {
                    player.stop();
                    player.release();
                }
                player = new MediaPlayer();
                player.setDataSource(file.getAbsolutePath());
                player.setOnPreparedListener(this::onPrepared);
                player.setOnCompletionListener(listener);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            player.start();
        }
    }

    protected void stopRecording() {
        if (recorder != null) {
            recorder.stop(700);
            // Cleared so isRecording and the getters report no recording and 0.
            recorder = null;
        }
    }

    protected String getAudioPath() {
        return audioPath;
    }

    protected double getDecibel() {
        return recorder != null ? recorder.getAmplitudeLevel() : 0;
    }

    protected long getDuration() {
        return recorder != null ? recorder.getElapsedTime() : 0;
    }

    protected int getPlayerDuration() {
        return player != null ? player.getDuration() : 0;
    }

    protected int getPlayerPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    protected long getRecordingDuration() {
        return recorder != null ? recorder.getElapsedTime() : 0;
    }

    protected void seekPlayer(int millis) {
        if (player != null) {
            player.seekTo(millis);
        }
    }

    protected void startRecording() {
        // Any running recorder is stopped first, so at most one writes to audioPath.
        if (recorder != null) {
            stopRecording();
        }
        recorder = new AudioRecorder();
        recorder.start(audioPath, 700);
        EventBus.post(new ViewerFlags.FlagNone());
    }

    public void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            // Nulling the player makes the next startPlayback build a fresh one from the file.
            player = null;
        }
    }

    protected void cancelRecording() {
        stopRecording();
    }

    @com.squareup.otto.Subscribe
    public void onAudioViewClose(EmptyHolder holder) {
        if (isRecording()) {
            cancelRecording();
        }
        if (isPlayerPlaying()) {
            stopPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Any recording in progress is ended, and the player is released here: a playing one is
        // stopped first, since stop() is not valid in every state (e.g. after a failed prepare).
        if (isRecording()) {
            cancelRecording();
        }
        if (isPlayerPlaying()) {
            stopPlayer();
        } else if (player != null) {
            player.release();
            player = null;
        }
    }

    public void setAudioPath(String name) {
        // The file location comes from CachePaths for this name.
        audioPath = CachePaths.getAudioPathForName(getContext(), name);
    }

//    Event Listener

    public interface Callback {
        void onComplete();
    }

}
