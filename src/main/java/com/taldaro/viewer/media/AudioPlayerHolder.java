/*
 * Plays one audio clip for a resource id and, when the clip is not on disk, downloads it first. A
 * tap on the play button goes through onClick, which picks an action from getState: resume, pause,
 * start a DownloadTask, or preparePlayer. The download task and this holder exchange event-bus
 * messages keyed by the resource id, so the spinner and loading text only react to their own clip.
 * progressHandler reposts itself every 100 ms while a player exists to drive the seek bar and the
 * two time labels. The event handlers only receive messages between show and hide.
 */
package com.taldaro.viewer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.taldaro.database.NoteDao;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.sync.AudioSync;
import com.taldaro.sync.Dialogs;
import com.taldaro.util.MediaUtils;
import com.taldaro.util.TimeUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.device.NetworkUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.res.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

@SuppressLint("HandlerLeak")
public class AudioPlayerHolder extends ViewVisibilityHolder implements View.OnClickListener {

    /**
     * Static, so every holder shares it: a download started by one instance for an id also blocks
     * taps and shows the loading state in any other instance bound to that id.
     */
    private static ArrayList<Long> downloadingIds = new ArrayList<>();
    private static final int PROGRESS_UPDATE_MS = 100;
    /**
     * The seek bar runs from 0 to 1000 whatever the clip length, and positions are scaled through
     * this value in both directions.
     */
    private static final int PROGRESS_MAX = 1000;
    private Context context;
    private MediaPlayer player;
    private TextView loadingText;
    private TextView elapsedText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private String path;
    private long resourceId;

    public AudioPlayerHolder(View playerContainer) {
        super(playerContainer.findViewById(R.id.audio_player));

        context = playerContainer.getContext();
        loadingText = (TextView) playerContainer.findViewById(R.id.loading_text);
        elapsedText = (TextView) playerContainer.findViewById(R.id.elapsed_text);
        durationText = (TextView) playerContainer.findViewById(R.id.duration_text);
        seekBar = (SeekBar) playerContainer.findViewById(R.id.seek_bar);
        playButton = (ImageButton) playerContainer.findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
    }

    /**
     * Restarts the progress loop as well as the player; removing queued ticks first keeps a second
     * loop from running beside the first.
     */
    private void resumePlayback() {
        if (null != player) {
            player.start();
        }
        playButton.setImageResource(R.drawable.ic_pause);
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessage(0);
    }

    private boolean isDownloading() {
        return (downloadingIds != null) && downloadingIds.contains(resourceId);
    }

    /**
     * Downloads the clip for the current resource id into the page audio cache, then prepares
     * playback on success. onPreExecute fixes the URL and target file on the UI thread,
     * doInBackground copies the bytes, and onPostExecute clears the downloading mark and signals
     * the end.
     */
    public class DownloadTask extends AsyncTask<Void, Float, Integer> {

        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_FAILED = -1;
        private static final int RESULT_NOT_FOUND = -2;
        /**
         * Same value as RESULT_FAILED, so any run that never sets a result (no content length, or
         * an IOException) takes the retry dialog branch in onPostExecute.
         */
        protected static final int RESULT_UNKNOWN = -1;
        protected static final int CONNECT_TIMEOUT_MS = 120 * 1000; // 2min
        protected static final int BUFFER_SIZE = 16 * 1024;
        private String url;
        private String filePath;
        private String folderPath;
        private long lastUpdateTime;
        /**
         * Captured when the task is created, so the progress, end and note-path updates keep the
         * original id even if setResourceId is called later; cancelRequest and onPreExecute read
         * the live resourceId instead.
         */
        private long id = resourceId;

        @Override
        protected Integer doInBackground(Void... params) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            int result = RESULT_UNKNOWN;

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(CONNECT_TIMEOUT_MS);
                connection.connect();
                int totalLength = connection.getContentLength();

                // A 404 returns before any file is opened. A missing or zero Content-Length also
                // returns early with RESULT_UNKNOWN, because progress below is computed as a share
                // of that length.
                if (connection.getResponseCode() == 404) {
                    result = RESULT_NOT_FOUND;
                    return result;
                } else if (totalLength <= 0) {
                    return result;
                }

                inputStream = new BufferedInputStream(connection.getInputStream());
                outputStream = new FileOutputStream(filePath);

                int length;
                int total = 0;
                byte[] data = new byte[BUFFER_SIZE];

                while ((length = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, length);
                    total += length;
                    // Throttle progress events to one every 200 ms
                    if (System.currentTimeMillis() - lastUpdateTime > 200) {
                        lastUpdateTime = System.currentTimeMillis();
                        // Percent of the expected length, e.g. 4096 of 16384 bytes gives 25.0,
                        // shown as "Loading 25.00%" by onDownloadProgressUpdate.
                        publishProgress(((total * 100f) / totalLength));
                    }
                }

                // Reached only when the read loop ended normally, so any run without an exception
                // counts as success.
                if (length == -1) {
                    result = RESULT_SUCCESS;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing both streams here runs on the early 404 and length returns too, where
                // they are still null.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            int pageIndex = PageCache.getInstance(context).getCurrentPage();
            lastUpdateTime = System.currentTimeMillis();
            folderPath = BookConfig.bookId;
            url = AudioSync.getAudioPath(context, resourceId);
            // The downloaded file becomes the holder's path, so after success getState sees it on
            // disk and later taps go to STOP instead of downloading again.
            filePath = CachePaths.buildPageAudioPath(context, pageIndex, resourceId, ".mp3");
            path = filePath;

            if (!DirectoryUtils.exists(BookConfig.getRecordingDir())) {
                DirectoryUtils.createDirectory(BookConfig.getRecordingDir());
            }

            // A leftover file from an earlier run is removed so a partial copy cannot pass the
            // exists check in getState.
            if (DirectoryUtils.exists(filePath)) {
                DirectoryUtils.deleteFile(filePath);
            }

            // Marking the id here makes onClick ignore taps until onPostExecute removes the mark.
            if (!isDownloading()) {
                downloadingIds.add(resourceId);
            }

            // Handled by onStartDownload, which shows the spinner and the 0.00% loading text.
            EventBus.post(new Timings.Resumed(resourceId));
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            EventBus.post(new Timings.Progress(id, values[0]));
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case RESULT_FAILED:
                    Dialogs.showTwoChoice(context,
                            (dialog, which) -> retryDownload(dialog, which),
                            (dialog, which) -> onDownloadDeclined(dialog, which));
                    break;

                case RESULT_NOT_FOUND:
                    Dialogs.showNotice(context, (dialog, which) -> cancelRequest(dialog, which));
                    break;

                case RESULT_SUCCESS:
                    // Records the downloaded file for this note before playback starts from it.
                    NoteDao.getInstance(context).setRecordPath(folderPath, id, filePath);
                    preparePlayer();
                    break;
            }

            // Cleared for every result, so the button works again after failure or not-found too.
            if (downloadingIds.contains(id)) {
                downloadingIds.remove(id);
            }

            // Handled by onStopDownload, which stops the spinner and shows the file's length if it
            // now exists.
            EventBus.post(new Timings.Elapsed(id));
        }

        private void retryDownload(DialogInterface dialog, int button) {
            // Builds a fresh task from the holder, so the retry uses the holder's current
            // resourceId.
            new DownloadTask().execute();
        }

        private void onDownloadDeclined(DialogInterface dialog, int button) {
            if (DirectoryUtils.exists(filePath)) {
                DirectoryUtils.deleteFile(filePath);
            }

            if (null != playButton) {
                playButton.setImageResource(R.drawable.ic_play);
            }
        }

        private void cancelRequest(DialogInterface dialog, int button) {
            EventBus.post(new Timings.Mark(resourceId));
        }
    }

    /**
     * Registered as the prepared listener in preparePlayer.
     */
    private void startPlayback(MediaPlayer mp) {
        player.start();
        playButton.setImageResource(R.drawable.ic_pause);
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessage(0);
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        seekBar.setProgress(0);
        elapsedText.setText(TimeUtils.formatDuration(0));
        // Reads the duration before stopPlayback releases and nulls the player; swapping the two
        // calls would use a null player.
        durationText.setText(TimeUtils.formatDuration(player.getDuration()));
        stopPlayback();
    }

    private void requestDownload() {
        EventBus.post(new Timings.Resumed(resourceId));
    }

    private void pausePlayback() {
        if (null != player) {
            player.pause();
        }

        playButton.setImageResource(R.drawable.ic_play);
        progressHandler.removeMessages(0);
    }

    /**
     * Rebuilds the labels and seek bar for the current path: the file's length when it exists,
     * "--:--" otherwise.
     */
    public void refreshView() {
        if (DirectoryUtils.exists(path)) {
            long duration = MediaUtils.getMediaDuration(path);
            elapsedText.setText(TimeUtils.formatDuration(0));
            durationText.setText(TimeUtils.formatDuration(duration));
        } else {
            elapsedText.setText("--:--");
            durationText.setText("--:--");
        }

        seekBar.setMax(PROGRESS_MAX);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (player != null)) {
                    // Maps the 0–1000 bar back to milliseconds, e.g. a 60000 ms clip at progress
                    // 250 seeks to 15000 ms.
                    int seekPosition =
                            (player.getDuration() * AudioPlayerHolder.this.seekBar.getProgress())
                                    / PROGRESS_MAX;
                    player.seekTo(seekPosition);
                }
            }
        });

        if (isDownloading()) {
            loadingText.setText(
                    String.format(Locale.US, "%s%.2f%s", "Loading ", 0f, "%"));
            loadingText.setVisibility(View.VISIBLE);

            // After 540 ms the start event is reposted, so this holder's onStartDownload shows the
            // spinner for a download that is already running.
            loadingText.postDelayed(this::requestDownload, 540);
        }
    }

    /**
     * Runs on the UI thread and reposts itself every PROGRESS_UPDATE_MS; the loop ends once
     * messages are removed or the player is null.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null != player) {
                int elapsed = player.getCurrentPosition();
                int duration = player.getDuration();

                // Example: 30000 ms into a 120000 ms clip gives 250 of 1000. The duration label
                // then shows the remaining 90000 ms.
                int progress = (elapsed * PROGRESS_MAX) / duration;

                elapsedText.setText(TimeUtils.formatDuration(elapsed));
                durationText.setText(TimeUtils.formatDuration(duration - elapsed));
                seekBar.setProgress(progress);
                this.sendEmptyMessageDelayed(0, PROGRESS_UPDATE_MS);
            }
        }
    };

    public void setPath(String recordPath) {
        path = recordPath;
    }

    public void setResourceId(long id) {
        resourceId = id;
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        playButton.setImageResource(R.drawable.ic_play);
        progressHandler.removeMessages(0);
    }

    @Override
    public void hide() {
        super.hide();
        playButton.setVisibility(View.GONE);
        EventBus.unregister(this);
    }

    @Override
    public void show() {
        super.show();
        playButton.setVisibility(View.VISIBLE);
        EventBus.register(this);
    }

    @Override
    public void refresh() {
        // Clearing the path makes playback depend on a new setPath before the clip can be found on
        // disk.
        path = null;
        stopPlayback();
    }

    private enum PlaybackState {
        STOP, PAUSED, PLAYING, RESOURCE_NOT_FOUND;
    }

    /**
     * Checks run in order, so a playing player is never reported as paused, even though isPaused
     * would also hold for it.
     */
    public PlaybackState getState() {
        PlaybackState state = PlaybackState.RESOURCE_NOT_FOUND;

        if (isPlaying()) {
            state = PlaybackState.PLAYING;
        } else if (isPaused()) {
            state = PlaybackState.PAUSED;
        } else if (DirectoryUtils.exists(path)) {
            state = PlaybackState.STOP;
        }

        return state;
    }

    @Override
    public void onClick(View view) {
        // Taps during a download for this id are ignored, so the task cannot be started twice.
        if ((R.id.play_button != view.getId()) || isDownloading()) {
            return;
        }

        switch (getState()) {
            case PAUSED:
                resumePlayback();
                break;
            case PLAYING:
                pausePlayback();
                break;
            case RESOURCE_NOT_FOUND:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    new DownloadTask().execute();
                } else {
                    Dialogs.showMessage(context, R.string.network_unavailable, null);
                }
                break;
            case STOP:
                preparePlayer();
                break;
        }
    }

    @Subscribe
    public void onDownloadProgressUpdate(Timings.Progress progress) {
        // The event's elapsedMs field carries the id the task was created with, so only the
        // matching holder updates its text.
        if (null == loadingText || progress.elapsedMs != resourceId) {
            return;
        }
        loadingText.setText(
                String.format(Locale.US, "%s%.2f%s", "Loading ", progress.fraction, "%"));
    }

    @Subscribe
    @SuppressLint("ResourceType")
    public void onStartDownload(Timings.Resumed event) {
        if (event.millis != resourceId) {
            return;
        }

        playButton.setImageResource(R.drawable.ic_loading);
        playButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_rotate));

        loadingText.setText(
                String.format(Locale.US, "%s%.2f%s", "Loading ", 0f, "%"));
        loadingText.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onStopDownload(Timings.Elapsed event) {
        if (event.millis != resourceId) {
            return;
        }

        playButton.clearAnimation();
        playButton.setImageResource(R.drawable.ic_play);
        loadingText.setVisibility(View.GONE);

        if (DirectoryUtils.exists(path)) {
            long duration = MediaUtils.getMediaDuration(path);
            elapsedText.setText(TimeUtils.formatDuration(0));
            durationText.setText(TimeUtils.formatDuration(duration));
        }
    }

    public boolean isPaused() {
        // Any player that exists with a position past zero counts as paused; stopPlayback nulls
        // the player so a finished clip is not reported this way.
        return (null != player) && (player.getCurrentPosition() > 0);
    }

    public boolean isPlaying() {
        return (null != player) && (player.isPlaying());
    }

    /**
     * Releases any previous player, then prepares a new one synchronously from path. Playback
     * starts in the prepared callback. An IOException or NullPointerException is only printed.
     */
    public void preparePlayer() {
        try {
            if (null != player) {
                player.stop();
                player.release();
                player = null;
            }

            player = new MediaPlayer();
            player.setOnPreparedListener(this::startPlayback);
            player.setOnCompletionListener(this::onPlaybackComplete);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
