/*
 * Plays one sound resource by creating a new SoundPool, loading the sound and starting playback
 * from the load-complete callback.
 */
package com.belsalin.util2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPlayer {

    public static void playSound(Context context, int sound) {
        SoundPool soundPool;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        } else {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        }

        // Playback has to wait until loading finishes; it runs once at full volume, priority 10,
        // no loop and normal rate.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) ->
                pool.play(sampleId, 1f, 1f, 10, 0, 1f));
        soundPool.load(context, sound, 1);
    }
}
