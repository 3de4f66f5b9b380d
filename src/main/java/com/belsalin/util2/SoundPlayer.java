package com.belsalin.util2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

public class SoundPlayer {

    private static SoundPool soundPool;
    private static final SparseIntArray loadedSounds = new SparseIntArray();

    /**
     * Reuses one shared pool, loads each sample once, and plays the sample once it has loaded.
     */
    public static synchronized void playSound(Context context, int sound) {
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            } else {
                soundPool = new SoundPool.Builder().setMaxStreams(4).build();
            }

            // Loading is asynchronous, so playback starts from the load-complete callback rather than
            // right after load().
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) ->
                    pool.play(sampleId, 1f, 1f, 10, 0, 1f));
        }
        int loadedId = loadedSounds.get(sound, 0);
        if (loadedId != 0) {
            soundPool.play(loadedId, 1f, 1f, 10, 0, 1f);
            return;
        }
        loadedSounds.put(sound, soundPool.load(context, sound, 1));
    }
}
