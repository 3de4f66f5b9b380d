/*
 * Plays short sound resources through one shared SoundPool, created when the class loads and
 * limited to two simultaneous streams. The first play of a resource loads it asynchronously and
 * plays it from the load-complete callback, which also caches its sample id by resource id; later
 * calls play the cached sample directly.
 */
package com.taldaro.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

@SuppressWarnings("WeakerAccess")
public class SoundPlayer {
  private static SoundPool soundPool;
  private static int maxStreams = 2;
  private static int priority = 0;
  private static float leftVolume = 1.0f;
  private static float rightVolume = 1.0f;
  private static SparseIntArray loadedSounds;

  static {
    loadedSounds = new SparseIntArray();
    soundPool = createSoundPool();
  }

  @SuppressWarnings("deprecation")
  private static SoundPool createSoundPool() {
    // Before API 21 the pool comes from the older constructor; from 21 on the builder is used.
    if (Build.VERSION.SDK_INT < 21) {
      return new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 100);
    } else {
      return new SoundPool.Builder().setMaxStreams(maxStreams).build();
    }
  }

  public static void playSound(final Context context, final int resId) {
    // Integer.MIN_VALUE is the marker for a resource not yet in the cache.
    final int sampleId = loadedSounds.get(resId, Integer.MIN_VALUE);
    if (sampleId != Integer.MIN_VALUE) {
      soundPool.play(sampleId, leftVolume, rightVolume, 10, priority, 1.0f);
    } else {
      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
          SoundPlayer.soundPool.play(sampleId, leftVolume, rightVolume, 10, priority, 1.0f);
          loadedSounds.put(resId, sampleId);
        }
      });
      soundPool.load(context, resId, 1);
    }
  }
}
