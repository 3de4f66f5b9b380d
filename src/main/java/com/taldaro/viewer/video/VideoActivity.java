/*
 * Full-screen player that plays a local file or stream, drives a seek bar and time labels, and
 * shows subtitles or a karaoke script in step with playback. onCreate reads feature flags from
 * resources, playback state from intent extras and subtitle data from SubtitleTrack's static
 * state, then loads the source. Once the player is prepared, onPrepared seeks to the start
 * position and then either plays or pauses. While playing, a self-rescheduling handler message
 * refreshes the views every 60 ms. Closing paths release the player, save the position through
 * VideoHistory, post bus events and finish, which writes the chosen subtitle track back into
 * SubtitleTrack.
 */
package com.taldaro.viewer.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldaro.event.EventBus;
import com.taldaro.util.TimeUtils;
import com.taldaro.util.crypto.DrmHeaderManager;
import com.taldaro.view.LoadingDialog;
import com.taldaro.viewer.event.ViewerConstants;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.subtitle.SubtitleCue;
import com.taldaro.viewer.view.karaoke.KaraokeView;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class VideoActivity extends Activity implements View.OnClickListener {

    private static final int updateIntervalMs = 60;
    private static final int updateMessage = 1000;
    /**
     * Seek bar range: progress 1000 maps to the full duration.
     */
    private static final int seekMax = 1000;

    /**
     * When set, seek bar moves by the user are ignored.
     */
    private boolean mustWatch;

    /**
     * Each message removes any queued duplicate before scheduling the next one 60 ms later, so at
     * most one refresh is pending after each run. The loop stops only when pausePlayback,
     * onPlaybackEnded or releasePlayer removes the message.
     */
    private Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            updateHandler.removeMessages(updateMessage);
            updateHandler.sendEmptyMessageDelayed(updateMessage, updateIntervalMs);
            updateFromPlayer();
        }
    };

    private VideoView videoView;
    private int sourceType;
    private String source;
    private TextView currentTimeView;
    private TextView remainingTimeView;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Set true only when playback reaches its end, and cleared whenever playback starts.
     */
    private boolean paused;
    /**
     * Starts from the intent extra and is replaced by the player's duration once prepared; zero
     * disables view updates and user seeking.
     */
    private int duration;
    private int startPosition;

    private TextView subtitleView;
    private KaraokeView karaokeView;
    /**
     * Active subtitle cues; null means no subtitle line is shown.
     */
    private Collection<SubtitleCue> cues;
    private boolean autoPlay;
    private LoadingDialog streamDialog;
    private boolean encrypted;
    private boolean subtitlesActive;
    private boolean karaokeActive;
    private boolean hideButton;
    private TextView subtitleLanguageView;
    private Map<String, Collection<SubtitleCue>> subtitleTracks;
    private ImageButton subtitleButton;
    private SubtitleMenu subtitleMenu;

    @Override
    public void finish() {
        super.finish();

        // Store the chosen subtitle track and language, if there are tracks
        if (subtitleLanguageView != null && subtitleTracks != null && subtitleTracks.size() > 0) {
            // Writes back only when tracks exist, so the next player instance starts with the cues
            // and label chosen here.
            SubtitleTrack.setCaptions(cues, subtitleTracks, subtitleLanguageView.getText().toString());
        }

    }


    @Override
    public void onBackPressed() {
        EventBus.post(new ViewerConstants.VideoClosed());
        releasePlayer();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.videoClose == id) {
            // Read before releasePlayer, which stops playback and sets videoView to null.
            boolean isPlaying = videoView.isPlaying();
            int position = videoView.getCurrentPosition();

            releasePlayer();
            finish();

            // With karaoke, the event also carries the subtitle button's activated state, which
            // marks the script as open, and the script scroll offset.
            if (karaokeActive && subtitleButton != null) {
                boolean isSelected = subtitleButton.isActivated();
                int scriptY = karaokeView.getScriptScrollY();
                EventBus.post(new ViewerConstants.LayoutState(isPlaying, position, isSelected, scriptY));
            } else {
                EventBus.post(new ViewerConstants.LayoutState(isPlaying, position));
            }

        } else if (R.id.videoBack == id) {
            // Back posts VideoClosed rather than a layout state, so no playing state or position
            // is handed on here.
            EventBus.post(new ViewerConstants.VideoClosed());
            releasePlayer();
            finish();

        } else if (R.id.subtitleButton == id) {

            // Toggle subtitles/karaoke
            toggleSubtitleMenu(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes an open subtitle menu on any configuration change this activity receives; it is
        // reopened only by another tap of the subtitle button.
        if (subtitleMenu != null && subtitleMenu.isMenuShown()) {
            subtitleMenu.dismiss();
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        Intent intent = getIntent();

        // Feature flags come from resources, so each build decides whether DRM, subtitles, karaoke
        // and the hidden close button apply.
        encrypted = getResources().getBoolean(R.bool.drm_video);
        subtitlesActive = getResources().getBoolean(R.bool.subtitles_enabled);
        karaokeActive = getResources().getBoolean(R.bool.karaoke_enabled);
        hideButton = getResources().getBoolean(R.bool.hideVideoClose);
        // 103: local video file, 104: stream
        sourceType = intent.getIntExtra("sourceType", 103);
        source = intent.getStringExtra("source");
        startPosition = intent.getIntExtra("current", 0);
        duration = intent.getIntExtra("duration", 0);
        autoPlay = intent.getBooleanExtra("isPlaying", true);
        mustWatch = intent.getBooleanExtra("mustWatch", false);

        // The menu and language label are set up only when a non-empty track map was stored
        // beforehand through SubtitleTrack.setCaptions.
        if (subtitlesActive) {
            cues = SubtitleTrack.getCaptions();
            subtitleTracks = SubtitleTrack.getCaptionTracks();

            if (subtitleTracks != null && subtitleTracks.size() > 0) {
                subtitleMenu = new SubtitleMenu(this, subtitleTracks);
                subtitleLanguageView = (TextView) findViewById(R.id.subtitleLanguage);
                subtitleLanguageView.setVisibility(View.VISIBLE);
                subtitleLanguageView.setText(SubtitleTrack.getCurrentLanguage());
                subtitleButton = (ImageButton) findViewById(R.id.subtitleButton);
                subtitleButton.setVisibility(View.VISIBLE);
                subtitleButton.setOnClickListener(this);
            }
        }

        // When karaoke captions exist, the subtitle button toggles the script and the language
        // label is hidden. If subtitles are also active, one tap drives both the menu and the
        // script.
        if (karaokeActive) {
            karaokeView = (KaraokeView) findViewById(R.id.karaokeView);
            karaokeView.setCaptions(SubtitleTrack.getKaraokeCues());

            if (karaokeView.hasCaptions()) {
                subtitleLanguageView = (TextView) findViewById(R.id.subtitleLanguage);
                subtitleLanguageView.setVisibility(View.GONE);
                subtitleButton = (ImageButton) findViewById(R.id.subtitleButton);
                subtitleButton.setVisibility(View.VISIBLE);
                subtitleButton.setOnClickListener(this);

                // Hands seekAndUpdate to the karaoke view as its callback.
                karaokeView.refreshCaptions(this::seekAndUpdate);

                // Restore the open script and its scroll position
                if (intent.getBooleanExtra("scriptOpen", false)) {
                    int position = intent.getIntExtra("scriptPosition", 0);
                    karaokeView.setVisibility(View.VISIBLE);
                    karaokeView.setScriptScrollY(position);
                    subtitleButton.setActivated(true);
                }
            }
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.videoClose);
        closeButton.setImageResource(R.drawable.icon_close);
        closeButton.setOnClickListener(this);

        findViewById(R.id.videoBack).setOnClickListener(this);

        // Don't display close button if hideButton is true.

        if (hideButton) {
            closeButton.setVisibility(View.INVISIBLE);

            // For encrypted local files the original header is restored before loadSource opens
            // the file. releasePlayer reverses this through removeTempFile, under the same
            // hideButton condition.
            if (encrypted && sourceType == 103) {
                DrmHeaderManager.restoreOriginalHeader(this, source);
            }
        }

        playButton = (ImageButton) findViewById(R.id.videoPlay);
        playButton.setOnClickListener(v -> togglePlayback(v));

        seekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        seekBar.setMax(seekMax);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move playback, and not before the duration is known or after the
                // player is released. Example: progress 500 with a 120000 ms duration seeks to
                // 60000 ms. The long cast keeps progress times duration from overflowing int.
                if (!mustWatch && fromUser && duration > 0 && videoView != null) {
                    int seekTo = (int) ((long) progress * duration / seekMax);
                    seekVideo(seekTo);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        subtitleView = (TextView) findViewById(R.id.subtitleText);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnPreparedListener(mp -> onPrepared(mp));
        videoView.setOnCompletionListener(mp -> onCompletion(mp));

        currentTimeView = (TextView) findViewById(R.id.videoCurrentTime);
        remainingTimeView = (TextView) findViewById(R.id.videoRemainingTime);

        // Loading starts here; reading the duration, seeking to startPosition and autoplay wait
        // for onPrepared.
        loadSource(sourceType, source);
        // Shows the start position at once when the intent supplied a duration; otherwise nothing
        // is drawn until the player is prepared.
        updatePlaybackViews(startPosition);

        // Registration lets onSubtitleChanged receive the NameHolder events posted by the subtitle
        // menu; it is undone in onDestroy.
        EventBus.register(this);
    }

    /**
     * Does nothing until a duration is known. The seek bar is left alone while pressed, so it does
     * not jump under the user's finger; position 30000 of 120000 ms gives progress 250.
     */
    private void updatePlaybackViews(int position) {
        if (duration > 0) {
            currentTimeView.setText(TimeUtils.formatDuration(position));
            remainingTimeView.setText("-" + TimeUtils.formatDuration(duration - position));

            if (!seekBar.isPressed()) {
                seekBar.setProgress((int) ((long) position * seekMax / duration));
            }

            if (subtitlesActive) {
                // A null cue, from no match or no active track, hides the subtitle line.
                SubtitleCue captionCue = SubtitleTrack.findCue(cues, position);
                showSubtitle(captionCue);
            }

            if (karaokeActive && karaokeView != null) {
                karaokeView.highlightAt(position);
            }
        }
    }

    /**
     * Runs after the player is prepared, so the duration is valid and the seek to startPosition
     * can take effect before play or pause.
     */
    private void onPrepared(MediaPlayer mp) {
        initializePlayer();

        if (autoPlay) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    private void onCompletion(MediaPlayer mp) {
        onPlaybackEnded();
    }

    /**
     * Saves position 0 so the next opening of this source starts from the beginning, then stops
     * the refresh loop, pins the views to the end and posts a TitleHolder event carrying the
     * source.
     */
    private void onPlaybackEnded() {
        VideoHistory.savePosition(this, source, 0);
        updateHandler.removeMessages(updateMessage);
        playButton.setImageResource(R.drawable.icon_play);
        seekBar.setProgress(seekMax);
        currentTimeView.setText(TimeUtils.formatDuration(duration));
        remainingTimeView.setText("-" + TimeUtils.formatDuration(0));
        paused = true;

        EventBus.post(new ViewerConstants.TitleHolder(this.source));
    }

    private void showSubtitle(final SubtitleCue cue) {
        if (cue != null) {
            subtitleView.setText(Html.fromHtml(cue.text));
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the line's layout space, so the video area does not shift as cues
            // come and go.
            subtitleView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Saves the current position on every pause, including the initial pause when autoPlay is
     * false; paused stays unchanged here.
     */
    private void pausePlayback() {
        VideoHistory.savePosition(this, source, videoView.getCurrentPosition());
        updateHandler.removeMessages(updateMessage);
        playButton.setImageResource(R.drawable.icon_play);
        videoView.pause();
    }

    private void initializePlayer() {
        duration = videoView.getDuration();
        // startPosition may have been updated by onPause, so a re-prepare resumes where playback
        // stood.
        videoView.seekTo(startPosition);

        if (streamDialog != null && streamDialog.isShowing()) {
            // Close loading indicator
            streamDialog.dismiss();
        }
    }

    /**
     * The position is saved only while playing, because a pause through pausePlayback has already
     * saved it. After this method videoView is null, so any code that runs later must not touch
     * it.
     */
    private void releasePlayer() {
        if (videoView.isPlaying()) {
            VideoHistory.savePosition(this, source, videoView.getCurrentPosition());
        }

        this.videoView.stopPlayback();
        this.videoView = null;
        this.updateHandler.removeMessages(updateMessage);

        if (hideButton) {
            removeTempFile();
        }
    }

    /**
     * Runs only for encrypted local files, pairing with the header restore done in onCreate.
     */
    private void removeTempFile() {
        if (encrypted && sourceType == 103) {
            DrmHeaderManager.encryptAndStoreHeader(this, source);
        }
    }

    private void resumePlayback() {
        // paused is true only after playback ended, so the karaoke script scrolls back to the top
        // only when the video is replayed.
        if (karaokeActive && paused) {
            karaokeView.setScriptScrollY(0);
        }

        updateHandler.sendEmptyMessage(updateMessage);
        playButton.setImageResource(R.drawable.icon_pause);
        videoView.start();
        paused = false;
    }

    private void seekAndUpdate(int position) {
        seekVideo(position);
        // Refreshes with the target position rather than whatever the player reports right after
        // seekTo.
        updatePlaybackViews(position);
    }

    private void seekVideo(int position) {
        this.videoView.seekTo(position);
        updateFromPlayer();
        VideoHistory.savePosition(getApplicationContext(), source, position);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void loadSource(int sourceType, String source) {

        switch (sourceType) {

            case 103:
                videoView.setVideoPath(source);
                break;

            case 104:
                videoView.setVideoURI(Uri.parse(source));
                if (sourceType == 104) {
                    this.streamDialog = new LoadingDialog(this);
                    streamDialog.show();
                }

                break;
        }
    }

    private void startPlayback() {
        this.updateHandler.sendEmptyMessage(updateMessage);
        this.playButton.setImageResource(R.drawable.icon_pause);
        this.videoView.start();
        this.paused = false;
    }

    private void togglePlayback(View v) {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    private void toggleSubtitleMenu(View v) {
        // Show/hide subtitles
        if (subtitlesActive && subtitleMenu != null) {
            if (subtitleMenu.isMenuShown()) {
                subtitleMenu.dismiss();
            } else {
                int x = (int) getResources().getDimension(R.dimen.subtitleMenuOffsetX);
                int y = (int) getResources().getDimension(R.dimen.subtitleMenuOffsetY);
                // A single track uses its own vertical offset.
                if (subtitleTracks != null && subtitleTracks.size() == 1) {
                    y = (int) getResources().getDimension(R.dimen.subtitleMenuOffsetYSingle);
                }
                subtitleMenu.showAsDropDown(v, x, y);
            }
        }

        // Show/hide karaoke
        if (karaokeActive) {
            // The button's activated state marks the script as shown: an activated button hides it
            // and a plain one shows it, and the state is then flipped.
            karaokeView.setVisibility(v.isActivated() ? View.GONE : View.VISIBLE);
            v.setActivated(!v.isActivated());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remember where playback is, so a re-prepare after the surface is recreated resumes here;
        // before the player is prepared (no duration yet) the start position stays.
        if (videoView != null && videoView.getDuration() > 0) {
            startPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    private void updateFromPlayer() {
        // Skips reading the player position until the duration is known.
        if (duration > 0) {
            updatePlaybackViews(videoView.getCurrentPosition());
        }
    }

    @com.squareup.otto.Subscribe
    public void onSubtitleChanged(ViewerConstants.NameHolder nameHolder) {
        if (subtitleTracks != null) {
            if (TextUtils.isEmpty(nameHolder.name)) {
                // Subtitles disabled
                cues = null;
                subtitleLanguageView.setText(" - ");

            } else if (Locale.ENGLISH.getISO3Language().equals(nameHolder.name)) {
                // Set English subtitles
                cues = subtitleTracks.get(Locale.ENGLISH.getISO3Language());
                subtitleLanguageView.setText("ENG");

            } else if (Locale.KOREAN.getISO3Language().equals(nameHolder.name)) {
                // Set Korean subtitles
                cues = subtitleTracks.get(Locale.KOREAN.getISO3Language());
                subtitleLanguageView.setText("KOR");
            }
        }

    }
}
