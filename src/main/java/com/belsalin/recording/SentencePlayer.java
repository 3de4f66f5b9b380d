/*
 * Streams one audio URL at a time, using a fresh MediaPlayer per call and starting it once
 * asynchronous preparation ends. Progress is a percentage of the duration captured when
 * preparation finishes.
 */
package com.belsalin.recording;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;

public class SentencePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mediaPlayer;
    private int durationMs = 0;
    private String currentUrl;

    public int getProgress() {
        // Returns 0 until a prepared player has a positive duration; 3000 ms into a 12000 ms clip
        // gives 25.
        return mediaPlayer != null && durationMs > 0 ? mediaPlayer.getCurrentPosition() * 100 / durationMs : 0;
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                // An IllegalStateException from the player is logged and read as not playing.
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Any earlier player is released first, so only one instance exists; listeners are attached
     * before prepareAsync.
     */
    public void playUrl(String url) {
        try {
            currentUrl = url;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Retries once over plain http when the https source fails
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != null && !TextUtils.isEmpty(currentUrl) && currentUrl.startsWith("https://")) {
            // The replacement URL begins with http, so a second failure finds no https prefix and
            // no further retry happens.
            String newUrl = currentUrl.replace("https://", "http://");
            playUrl(newUrl);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        durationMs = mp.getDuration();
        mediaPlayer.start();
    }
}
