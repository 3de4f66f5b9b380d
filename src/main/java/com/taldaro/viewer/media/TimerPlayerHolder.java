/*
 * Record control that captures audio to a file through AudioRecorder and shows its progress.
 * setResource chooses the output file, and startPlayer deletes any old file at that path before
 * starting a new recorder. While recording, progressHandler ticks every 100 ms to refresh the time
 * label and the level bar, blink the icon, and stop recording once DURATION_MS has passed. hide
 * and show resize and show or hide the button according to three boolean resources.
 */
package com.taldaro.viewer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldaro.util.TimeUtils;
import com.taldaro.util.file.DirectoryUtils;
import com.taldaro.viewer.cache.CachePaths;
import com.taldaro.viewer.player.AudioRecorder;
import com.taldaro.viewer.res.R;

@SuppressLint("HandlerLeak")
public class TimerPlayerHolder extends ViewVisibilityHolder implements View.OnClickListener {

    private static final int UPDATE_INTERVAL_MS = 100;
    /**
     * Recording stops on the first tick past 120.5 seconds.
     */
    private static final int DURATION_MS = 120 * 1000 + 500;
    private Context context;
    private ImageButton playButton;
    private TextView timeText;
    private AudioRecorder player;
    private ProgressBar progressBar;
    private View divider;
    private LinearLayout.LayoutParams buttonParams;
    private String path;
    private int pageIndex;
    private boolean countdownReversed;
    private boolean keepButtonVisible;
    private boolean showOnSelect;
    private boolean autoPlay = true;

    public TimerPlayerHolder(View playerContainer) {
        super(playerContainer.findViewById(R.id.record_player));
        context = playerContainer.getContext();
        showOnSelect = context.getResources().getBoolean(R.bool.record_button_on_hide);
        keepButtonVisible = context.getResources().getBoolean(R.bool.record_button_always_visible);
        countdownReversed = context.getResources().getBoolean(R.bool.record_countdown);

        progressBar = (ProgressBar) playerContainer.findViewById(R.id.record_level_bar);
        // The level bar's range is 0 to 60, the scale used for the amplitude levels set on each
        // tick.
        progressBar.setMax(60);
        divider = playerContainer.findViewById(R.id.record_divider);
        timeText = (TextView) playerContainer.findViewById(R.id.record_time_text);
        playButton = (ImageButton) playerContainer.findViewById(R.id.record_button);
        playButton.setOnClickListener(this);
        buttonParams = (LinearLayout.LayoutParams) playButton.getLayoutParams();
    }

    @Override
    public void hide() {
        super.hide();
        buttonParams.weight = .5f;
        playButton.setLayoutParams(buttonParams);

        if (!keepButtonVisible) {
            divider.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }

        // Runs after the hide rule above, so with show-on-select and auto-play both on, the button
        // and divider stay visible even when the button is not kept visible.
        if (showOnSelect && autoPlay) {
            divider.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        super.show();
        buttonParams.weight = 1;
        playButton.setLayoutParams(buttonParams);
        divider.setVisibility(View.GONE);

        if (!keepButtonVisible) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
        if ((null != player) && player.isRecording()) {
            player.stop(701);
        }

        if (null != progressHandler) {
            progressHandler.removeMessages(0);
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isPlaying() {
        return (null != player) && player.isRecording();
    }

    private Handler progressHandler = new Handler() {

        // tick counts handler messages since the last icon change, and toggled records which
        // record icon is showing.
        private int tick = 0;
        private boolean toggled = false;

        private void toggleIcon() {
            toggled = !toggled;
            tick = 0;

            playButton.setImageResource(toggled ? R.drawable.ic_record : R.drawable.ic_record_on);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != player) {
                int amplitude = player.getAmplitudeLevel();
                long elapsedMs = player.getElapsedTime();

                if (countdownReversed) {
                    // Countdown mode shows the time left, e.g. 30000 ms elapsed shows 90500 ms.
                    timeText.setText(TimeUtils.formatDuration(DURATION_MS - elapsedMs));
                } else {
                    timeText.setText(TimeUtils.formatDuration(elapsedMs));
                }

                if (DURATION_MS < elapsedMs) {
                    // Stopping nulls the player, but the repost below still queues one more tick.
                    // That tick finds no player and ends the loop.
                    stopPlayer();
                }

                // Blink the record icon every eighth tick
                if (tick++ == 7) {
                    toggleIcon();
                }

                progressBar.setProgress(amplitude);
                progressHandler.sendEmptyMessageDelayed(0, UPDATE_INTERVAL_MS);
            }
        }
    };

    public void setResource(String resourcePath, int pageIndex) {
        this.path = resourcePath;
        this.pageIndex = pageIndex;
        // An empty path, or the literal text "null", is replaced with a new audio path for this
        // page.
        if (TextUtils.isEmpty(resourcePath) || "null".equals(path)) {
            path = CachePaths.getNewPageAudioPath(context, this.pageIndex);
        }
    }

    public void setAutoPlay(boolean enable) {
        autoPlay = enable;
    }

    /**
     * Uses the path from setResource, so that must be called first. An existing file is deleted,
     * so each recording starts from an empty file.
     */
    public void startPlayer() {
        if (DirectoryUtils.exists(path)) {
            DirectoryUtils.deleteFile(path);
        }

        if (null != player) {
            player.stop(701);
            player = null;
        }

        player = new AudioRecorder();
        player.start(path, 701);

        // Clearing queued ticks first keeps only one update loop running.
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessage(0);
    }

    @Override
    public void onClick(View view) {
        if (R.id.record_button == view.getId()) {
            if (isPlaying()) {
                stopPlayer();
            } else {
                startPlayer();
            }
        }
    }

    public void stopPlayer() {
        if ((null != player) && player.isRecording()) {
            player.stop(701);
        }

        if (null != progressHandler) {
            progressHandler.removeMessages(0);
            playButton.setImageResource(R.drawable.ic_record);
        }

        // Nulled even when it was no longer recording, so isPlaying returns false and the next tap
        // starts a fresh recorder.
        player = null;
    }
}
