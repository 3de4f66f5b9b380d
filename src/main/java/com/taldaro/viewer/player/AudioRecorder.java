/*
 * Records microphone audio to an AAC file in MPEG-4 format and reports progress through the event
 * bus. start prepares the directory and file and posts an order event, then builds and starts a
 * MediaRecorder; only if that succeeds does it mark the recorder as recording and post an index
 * event. stop releases the recorder and posts the order together with the file's absolute path.
 * getAmplitudeLevel turns the recorder's peak amplitude into a meter level bounded by
 * MathUtils.clampInt between 0 and MAX_LEVEL.
 */
package com.taldaro.viewer.player;

import android.media.MediaRecorder;

import com.taldaro.event.EventBus;
import com.taldaro.util.MathUtils;
import com.taldaro.viewer.event.ViewerConstants;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    public static final int MAX_LEVEL = 60;
    public static final int STATE_IDLE = 0;
    /**
     * STATE_STOPPED and STATE_IDLE share the value 0, so isRecording cannot tell them apart.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RECORDING = 1;
    private static final int REFERENCE_AMPLITUDE = 15;
    private static final int OFFSET = 15;
    private static final int SCALE_FACTOR = 23;

    private int state = AudioRecorder.STATE_IDLE;
    private long startTime = 0L;
    private MediaRecorder recorder = null;
    private File file = null;

    private void releaseRecorder(MediaRecorder mediaRecorder, int what, int extra) {
        mediaRecorder.reset();
        mediaRecorder.release();
        recorder = null;
    }

    private void prepareFile(String path, int order) {
        // The path must contain File.separator; otherwise lastIndexOf returns -1 and substring
        // throws.
        String dirPath = path.substring(0, path.lastIndexOf(File.separator));
        File afterMkdir = new File(dirPath);
        if (!afterMkdir.exists()) {
            afterMkdir.mkdirs();
        }

        // file is assigned on the first call and again whenever a different path is given.
        if (file == null || !file.getPath().equals(path)) {
            file = new File(path);
        }

        // Set before the recorder starts, so getElapsedTime counts from here even if start then
        // fails.
        startTime = System.currentTimeMillis();

        EventBus.post(new ViewerConstants.OrderHolder(order));
    }

    public int getAmplitudeLevel() {
        double level = 0;

        if (state == STATE_RECORDING && recorder != null) {
                // Example: a peak of 1500 gives log10(1500/15) = 2, times 23 is 46, minus 15 is
                // 31. A peak of 0 makes log10 return negative infinity, which the int cast turns
                // into Integer.MIN_VALUE.
                level = Math.log10(recorder.getMaxAmplitude() / (double)REFERENCE_AMPLITUDE) * SCALE_FACTOR - OFFSET;
        }
        return MathUtils.clampInt(0, (int)level, MAX_LEVEL);
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isRecording() {
        return state == STATE_RECORDING;
    }

    public void start(String path, int order) {
        prepareFile(path, order);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        recorder.setOnErrorListener((mr, what, extra) -> releaseRecorder(mr, what, extra));

        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(64*1024);
        recorder.setAudioSamplingRate(44100);

        recorder.setOutputFile(file.getAbsolutePath());

        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException | IOException e) {
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }

        state = STATE_RECORDING;
        EventBus.post(new ViewerConstants.IndexHolder(order));
    }

    public void stop(int order) {
        if (recorder == null) {
            return;
        }

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured. The
            // exception is logged, and the finally block still releases the recorder.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            recorder.release();

            recorder = null;
        }
        state = STATE_IDLE;
        EventBus.post(new ViewerConstants.IndexedName(order, file.getAbsolutePath()));
    }
}
