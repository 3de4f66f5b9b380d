/*
 * Records microphone audio into one file and plays that file back, with a single state field
 * shared by both paths. startRecording stops any running recorder, creates the file only once and
 * configures MediaRecorder, and stopRecording releases it. startPlayback prepares a MediaPlayer in
 * the background. Its prepared callback caches the duration and starts playback, and its
 * completion callback sets the state and posts a bus event.
 */
package com.belsalin.recording;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.belsalin.event.Holder;
import com.taldaro.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * This class executes audio recording with MediaRecorder class and audio playing with MediaPlayer class
 */
public class AudioRecorderPlayer {

	public static final int SAMPLE_RATE = 16000;
	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_STOPPED = 3;

	private static final String FILE_EXTENSION = ".mp3";

	/**
	 * IDLE after a stop, RECORDING after a successful start, PLAYING after startPlayback, and
	 * STOPPED after a pause or completion; STOPPED makes startPlayback resume the existing player
	 * instead of building a new one.
	 */
	private int state = STATE_IDLE;

	private File recordingFile = null;
	private MediaRecorder recorder = null;
	private int duration = 0;
	private MediaPlayer player = null;

	private void onPlaybackCompleted(MediaPlayer mp) {
		state = STATE_STOPPED;
		EventBus.post(new Holder.HolderEmpty());
	}

	private void onPlayerPrepared(MediaPlayer mp) {
		duration = mp.getDuration();
		player.start();
	}

	public File getRecordingFile() {
		return recordingFile;
	}

	public File createRecordingFile(Context context, String subPath, int wordId) {
		File recordingFile = null;

		try {
			File directory = context.getExternalFilesDir(null);
			directory = new File(directory + "/recording");

			if (!directory.exists()) {
				directory.mkdirs();
			}

			// The prefix gets a generated number appended, so subPath "story" with wordId 12
			// yields a new file named story_12, then digits, then .mp3.
			recordingFile = File.createTempFile(subPath + "_" + wordId, FILE_EXTENSION, directory);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return recordingFile;
	}

	public int getMaxAmplitude() {
		return state == STATE_RECORDING ? recorder.getMaxAmplitude() : 0;
	}

	public int getPlaybackProgress() {
		// Returns degrees of a full circle, so 1500 ms into a 3000 ms clip gives 1500 * 360 / 3000
		// = 180; the duration check avoids dividing by zero before preparation finishes.
		return (player != null && duration > 0) ? player.getCurrentPosition() * 360 / duration : 0;
	}


	public int getState() {
		return state;
	}

	public void pausePlayback() {
		if (player != null) {
			player.pause();
		}

		state = STATE_STOPPED;
	}

	public void startPlayback() {
		if (state != STATE_STOPPED) {
			try {
				player = new MediaPlayer();
				// Returning false makes MediaPlayer call the completion listener after an error,
				// so errors also reach onPlaybackCompleted.
				player.setOnErrorListener((mp, what, extra) -> false);
				player.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
				player.setOnPreparedListener(mp -> onPlayerPrepared(mp));
				player.setDataSource(recordingFile.getAbsolutePath());
				player.prepareAsync();

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			if (player != null) {
				player.start();
			}
		}

		state = STATE_PLAYING;
	}

	public void startRecording(Context context, String subPath, int wordId) {
		// # 1. stops originally working one if any
		stopRecording();

		// # 2. creates a recording file
		{
			// Later calls reuse the first file whatever subPath and wordId they pass, so each new
			// take overwrites the previous one.
			if (recordingFile == null) {
				recordingFile = createRecordingFile(context, subPath, wordId);
				if (recordingFile == null) {
					return;
				}
			}
		}

		// # 3. goes through recording process
		//
		// 		prepare
		// 		start
		//
		{
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOnErrorListener((mr, what, extra) -> {});

			// MediaRecorder needs this order: source before output format, encoder after the
			// format, and output file before prepare().
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(1024 * 64);
			recorder.setAudioSamplingRate(44100);
			recorder.setOutputFile(recordingFile.getAbsolutePath());

			try {
				recorder.prepare();
				recorder.start();
			} catch (IllegalStateException | IOException e) {
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}
		}

		// # 4. traps on recording state
		state = STATE_RECORDING;
	}

	public void stopRecording() {
		if (recorder == null) {
			return;
		}

		try {
			// stop() throws when no audio has been captured yet; catching it lets release still
			// run and the field still be cleared.
			recorder.stop();
		} catch (RuntimeException runtimeException) {
			runtimeException.printStackTrace();
		}
		recorder.release();
		recorder = null;

		state = STATE_IDLE;
	}
}
