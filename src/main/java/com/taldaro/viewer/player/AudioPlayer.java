/*
 * Wraps an ExoPlayer instance to play one audio source at a time and tracks a coarse play state
 * for callers. play builds a fresh player for each path and registers this object as its listener,
 * so the end-of-playback callback resets the state, tells registered listeners the audio finished
 * and posts a caption event with the last path. pause, resume, rewind and seekTo do nothing when
 * no player exists. stop releases the player and notifies listeners whether or not one existed.
 */
package com.taldaro.viewer.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

public class AudioPlayer implements Player.Listener {
    public enum PlayState {STOP, PAUSE, PLAYING}

    public interface Listener {
        void onPaused();
        void onFinished();
    }

    public static final float DEFAULT_PLAY_SPEED = 1.0f;
    /**
     * Kept in registration order; addAudioListener skips a listener that is already present by
     * equals.
     */
    private ArrayList<Listener> mListeners = new ArrayList<>();
    private SimpleExoPlayer mPlayer;
    private PlayState mState = PlayState.STOP;
    /**
     * Kept across players, so each new player built by play starts at the last speed set, even one
     * set while no player existed.
     */
    private float mPlaybackSpeed = DEFAULT_PLAY_SPEED;
    /**
     * Path of the most recent play call; the end-of-playback caption event carries this value.
     */
    private String mAudioPath;

    private void notifyFinished() {
        if (mListeners == null) {
            return;
        }

        for (Listener listener: mListeners) {
            listener.onFinished();
        }
    }

    private void notifyPaused() {
        if (mListeners == null) {
            return;
        }

        for (Listener listener: mListeners) {
            listener.onPaused();
        }
    }

    public void addAudioListener(Listener listener) {
        if (mListeners.contains(listener)) {
            return;
        }

        mListeners.add(listener);
    }

    public long getCurrentPosition() {
        return mPlayer != null? mPlayer.getCurrentPosition(): 0L;
    }

    public long getDuration() {
        // While the player does not yet know the length, ExoPlayer reports C.TIME_UNSET here
        // rather than 0.
        return mPlayer != null? mPlayer.getDuration(): 0L;
    }

    public float getPlaySpeed() {
        return mPlaybackSpeed;
    }

    public PlayState getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == PlayState.PLAYING;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        /**
         * com.google.android.exoplayer2.ExoPlayer.STATE_IDLE = 1;
         * com.google.android.exoplayer2.ExoPlayer.STATE_BUFFERING = 2;
         * com.google.android.exoplayer2.ExoPlayer.STATE_READY = 3;
         * com.google.android.exoplayer2.ExoPlayer.STATE_ENDED = 4;
         */

        if (4 == playbackState) {
            mState = PlayState.STOP;
            notifyFinished();

            EventBus.post(new VideoArgs.Caption(mAudioPath));
        }
    }

    public void pause() {
        if (mPlayer != null) {
            // Stops playback but keeps the player and its position, so resume can continue from
            // the same point.
            mPlayer.setPlayWhenReady(false);
            mState = PlayState.PAUSE;
            notifyPaused();
        }
    }

    /**
     * A null path does nothing and leaves the state unchanged. Each call releases the earlier
     * player, without notifying listeners, and builds a new one.
     */
    public void play(Context context, String path) {
        if (path == null) {
            return;
        }

        String userAgent = Util.getUserAgent(context, context.getString(R.string.APP_NAME));
        DefaultDataSourceFactory source = new DefaultDataSourceFactory(context, userAgent);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(source).createMediaSource(MediaItem.fromUri(Uri.parse(path)));

        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new SimpleExoPlayer.Builder(context).build();
        mPlayer.addListener(this);

        mPlayer.setPlayWhenReady(true);
        mPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackSpeed));
        mPlayer.prepare(mediaSource);
        // State becomes PLAYING at once, before the source has buffered.
        mState = PlayState.PLAYING;

        mAudioPath = path;
    }

    public void removeAudioListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void resume(long position) {
        if (mPlayer != null) {
            // Only a positive position that differs from the current one causes a seek, so
            // resume(0) continues from the current position instead of jumping to the start.
            if (position > 0 && position != mPlayer.getCurrentPosition()) {
                mPlayer.seekTo(position);
            }
            mPlayer.setPlayWhenReady(true);
            mState = PlayState.PLAYING;
        }
    }

    public void rewind(long millis) {
        if (mPlayer != null) {
            long position = mPlayer.getCurrentPosition();
            // Clamped at the start: at 3000 ms, rewind(5000) seeks to 0 rather than -2000.
            position = Math.max(position - millis, 0);

            mPlayer.seekTo(position);
        }
    }

    public void seekTo(long position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    public void setPlaySpeed(float speed) {
        mPlaybackSpeed = speed;

        if (mPlayer != null) {
            mPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackSpeed));
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // State is reset and listeners are notified even when no player existed, so callers get
        // onFinished for every stop call.
        mState = PlayState.STOP;
        notifyFinished();
    }
}
