/*
 * An inline video panel that puts itself into a parent layout, plays a file path or a URI through
 * a VideoView, and drives its own play, seek, caption and karaoke controls. While playing, a
 * self-rescheduling handler message fires about every 60 ms. Each tick reads the player position,
 * writes it to VideoHistory, and refreshes the time labels, seek bar, text caption and karaoke
 * highlight. Before full screen opens or instance state is saved, caption and karaoke state are
 * pushed into SubtitleTrack's static state, and the constructor reads them back. Bus subscriptions
 * live from attach to detach; they pause playback on audio and focus events and restore the
 * position when full screen returns.
 */
package com.taldaro.viewer.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;

import com.taldaro.util.TimeUtils;
import com.taldaro.event.EventBus;
import com.taldaro.util.crypto.DrmHeaderManager;
import com.taldaro.viewer.cache.PageImages;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.event.playback.AudioPlayEvent;
import com.taldaro.viewer.event.ViewerConstants.LayoutState;
import com.taldaro.viewer.event.ViewerConstants.NameHolder;
import com.taldaro.viewer.event.ViewerConstants.TitleHolder;
import com.taldaro.viewer.event.ViewerConstants.VideoClosed;
import com.taldaro.viewer.event.media.VideoResumed;
import com.taldaro.viewer.event.playback.VideoResumeEvent;
import com.taldaro.viewer.event.VideoArgs.FlagHolder;
import com.taldaro.viewer.event.VideoArgs.SessionSnapshot;
import com.taldaro.viewer.event.VideoArgs.VisibilityFlag;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.video.SubtitleMenu;
import com.taldaro.viewer.video.SubtitleTrack;
import com.taldaro.viewer.video.VideoActivity;
import com.taldaro.viewer.video.VideoHistory;
import com.taldaro.viewer.video.subtitle.SubtitleCue;
import com.taldaro.viewer.view.karaoke.KaraokeCallbacks;
import com.taldaro.viewer.view.karaoke.KaraokeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Also listens for caption taps from the KaraokeView it hosts, turning each tap into a seek.
 */
public class VideoControlView extends RelativeLayout implements View.OnClickListener, KaraokeCallbacks.OnCaptionClickListener {

    /**
     * What-code of the single message the progress handler sends to itself.
     */
    private static final int PROGRESS_MESSAGE = 1000;
    private static final int PROGRESS_DELAY_MS = 60;
    /**
     * Seek bar resolution; position maps linearly onto 0..1000, so 30000 ms of a 120000 ms video
     * is progress 250.
     */
    private static final int MAX_PROGRESS = 1000;

    private Context context;

    private RelativeLayout parentLayout;
    private VideoView videoView;

    // 103: local file path, 104: URI
    private int videoType = 103;
    /**
     * Path or URI string, also used as the key for the saved position in VideoHistory.
     */
    private String source;
    /**
     * Zero until onPrepared or restoreState sets it; while it is zero or less, saveCurrentPosition
     * and updateProgress do nothing, which keeps the division in updateProgress from seeing zero.
     */
    private int durationMs;
    /**
     * Set by restoreState when the video was not playing, so that onPrepared pauses once instead
     * of letting playback run.
     */
    private boolean pauseOnPrepared;

    /**
     * True after completion; the next play() then scrolls the karaoke script back to the top.
     */
    private boolean atStart;
    private ImageButton playPauseButton;
    private ImageView animationView;
    private TextView currentTimeText;
    private TextView remainingTimeText;
    private SeekBar seekBar;
    /**
     * Only blocks user seeking on the seek bar and is passed on to full screen; playback itself is
     * unaffected.
     */
    private boolean mustWatch = false;

    // subtitle
    private boolean encrypted;
    private boolean subtitlesEnabled;
    /**
     * Cues keyed by language code; currentSubtitles is whichever collection is selected, or null
     * when captions are off.
     */
    private Map<String, Collection<SubtitleCue>> subtitleMap;
    private Collection<SubtitleCue> currentSubtitles;
    private SubtitleMenu subtitleMenu;
    private TextView captionText;
    private TextView subtitleLabel;
    private ImageButton subtitleButton;
    private boolean karaokeEnabled;
    private KaraokeView karaokeView;

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Removing pending messages first means a second sendEmptyMessage while the loop runs
            // does not start a second, parallel chain.
            progressHandler.removeMessages(PROGRESS_MESSAGE);
            progressHandler.sendEmptyMessageDelayed(PROGRESS_MESSAGE, PROGRESS_DELAY_MS);
            saveCurrentPosition();
        }
    };


    /**
     * Uses the default panel layout and the panel_video id, which is also the id removed from the
     * parent below.
     */
    public VideoControlView(Context context, RelativeLayout parent) {
        this(context, parent, R.layout.view_video_item, R.id.panel_video);
    }

    /**
     * Inflates the layout, reads feature flags, wires listeners, then swaps itself into the parent
     * in place of any existing panel with the same id.
     */
    public VideoControlView(Context context, RelativeLayout parent, int layoutId, int viewId) {
        super(context);
        // Together with the id set next, this lets the framework call onSaveInstanceState, which
        // is where caption state is pushed to SubtitleTrack.
        setSaveEnabled(true);
        super.setId(viewId);

        this.context = context;
        LayoutInflater.from(context).inflate(layoutId, this, true);

        // These three resource flags gate DRM header handling, text captions and karaoke for the
        // whole life of the view.
        encrypted = context.getResources().getBoolean(R.bool.drm_video);
        subtitlesEnabled = context.getResources().getBoolean(R.bool.subtitles_enabled);
        karaokeEnabled = context.getResources().getBoolean(R.bool.karaoke_enabled);

        animationView = (ImageView) findViewById(R.id.video_animation);

        ImageButton openFullButton = (ImageButton) findViewById(R.id.video_full);
        openFullButton.setImageResource(R.drawable.bg_video_open_full_on_selector);
        openFullButton.setOnClickListener(this);

        View closeButton = findViewById(R.id.video_close);
        closeButton.setOnClickListener(this);

        playPauseButton = (ImageButton) findViewById(R.id.video_play_toggle);
        playPauseButton.setOnClickListener((v) -> togglePlayPause(v));

        seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        seekBar.setMax(MAX_PROGRESS);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)   {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seeking is disabled while the video must be watched
                if (mustWatch) return;

                if (fromUser && videoView != null && durationMs > 0) {
                    // Multiplying as long avoids int overflow: progress 1000 times a 3,000,000 ms
                    // video is 3e9. With progress 500 and 90000 ms the target is 45000 ms.
                    int calculatedProgress = (int) (((long) progress * durationMs) / MAX_PROGRESS);
                    seekToPosition(calculatedProgress);
                }
            }
        });

        videoView = (VideoView) findViewById(R.id.video_player);
        videoView.setZOrderMediaOverlay(true);
        videoView.setOnPreparedListener((mp) -> onPrepared(mp));
        videoView.setOnCompletionListener((mp)-> onCompletion(mp));

        currentTimeText = (TextView) findViewById(R.id.video_current_time);
        remainingTimeText = (TextView) findViewById(R.id.video_remaining_time);

        // PanelHelper is asked to drop any child with id panel_video, so adding this view does not
        // leave an older panel beside it.
        PanelHelper.removeChildById(parent, R.id.panel_video);
        parentLayout = parent;
        parent.addView(this);

        if (subtitlesEnabled) {
            captionText = (TextView) findViewById(R.id.video_caption);
            subtitleLabel= (TextView) findViewById(R.id.video_subtitle_label);
            subtitleButton = (ImageButton) findViewById(R.id.video_subtitle);
            subtitleButton.setOnClickListener(this);

            // Picks up captions and the language label saved in SubtitleTrack earlier, so a
            // recreated panel keeps the viewer's choice.
            if (SubtitleTrack.hasTracks()) {
                currentSubtitles = SubtitleTrack.getCaptions();

                subtitleMap = SubtitleTrack.getCaptionTracks();
                if (subtitleMap != null && subtitleMap.size() > 0) {
                    subtitleMenu = new SubtitleMenu(getContext(), subtitleMap);
                    subtitleMenu.setFocusable(true);

                    subtitleButton.setVisibility(View.VISIBLE);
                    subtitleLabel.setVisibility(View.VISIBLE);
                    subtitleLabel.setText(SubtitleTrack.getCurrentLanguage());
                }
            }
        }

        if (karaokeEnabled) {
            subtitleLabel = (TextView) findViewById(R.id.video_subtitle_label);
            subtitleButton = (ImageButton) findViewById(R.id.video_subtitle);
            subtitleButton.setOnClickListener(this);
            subtitleButton.setActivated(false);

            karaokeView = (KaraokeView) findViewById(R.id.video_caption2);
            // Karaoke cues also come from SubtitleTrack's saved state; the button and script show
            // only if there are cues.
            karaokeView.setCaptions(SubtitleTrack.getKaraokeCues());

            if (karaokeView.hasCaptions()) {
                subtitleButton.setVisibility(View.VISIBLE);
                subtitleLabel.setVisibility(View.GONE);

                karaokeView.refreshCaptions(this);

                if (SubtitleTrack.isKaraokeActive()) {
                    karaokeView.setVisibility(View.VISIBLE);
                    subtitleButton.setActivated(true);

                    // Tells subscribers the script is open, matching the activated button.
                    EventBus.post(new FlagHolder(true));
                }
            }
        }
    }

    /**
     * Resumes from wherever the player stands, without seeking; atStart means the last run
     * completed, so the karaoke script returns to the top.
     */
    private void play() {
        if (atStart && karaokeView != null) karaokeView.setScriptScrollY(0);

        progressHandler.sendEmptyMessage(PROGRESS_MESSAGE);
        playPauseButton.setImageResource(R.drawable.bg_video_pause_selector);

        videoView.start();
        atStart = false;

        EventBus.post(new VideoResumeEvent());
    }

    /**
     * Unlike play(), this seeks first; callers pass the position read from VideoHistory.
     */
    private void seekAndPlay(int current) {
        progressHandler.sendEmptyMessage(PROGRESS_MESSAGE);
        playPauseButton.setImageResource(R.drawable.bg_video_pause_selector);

        videoView.seekTo(current);
        videoView.start();

        EventBus.post(new VideoResumeEvent());
    }

    /**
     * The target ms is saved directly as well, because saveCurrentPosition reads the player
     * position, which may not reflect the seek yet.
     */
    private void seekToPosition(int ms) {
        videoView.seekTo(ms);
        saveCurrentPosition();
        VideoHistory.savePosition(getContext(), source, ms);
    }

    /**
     * Starts a freshly set video from its saved position; the DRM header restore has to come
     * before the player reads the file.
     */
    private void startPlayback() {
        // restore the encrypted file before playing it
        if (encrypted && videoType == 103) {
            DrmHeaderManager.restoreOriginalHeader(getContext(), source);
        }

        progressHandler.sendEmptyMessage(PROGRESS_MESSAGE);
        playPauseButton.setImageResource(R.drawable.bg_video_pause_selector);

        int ms = VideoHistory.getPosition(context, source);
        videoView.seekTo(ms);
        videoView.start();

        atStart = false;

        // startAnimation only acts for URI sources; onPrepared hides the animation again through
        // hidePoster.
        videoView.postDelayed(() -> startAnimation(), 300);
    }

    /**
     * Hands the current position, duration, source and flags to VideoActivity as extras.
     */
    private void openFullScreen() {
        Context context = getContext();
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("isPlaying",videoView.isPlaying());
        intent.putExtra("current", videoView.getCurrentPosition());
        intent.putExtra("duration", durationMs);
        intent.putExtra("sourceType", videoType);
        intent.putExtra("source", source);
        intent.putExtra("mustWatch", mustWatch);

        // pause playback to save on current position
        pausePlayback();

        // save the subtitle cue states
        if (subtitlesEnabled) {
            String subtitleLabelText = subtitleLabel.getText().toString();
            SubtitleTrack.setCaptions(currentSubtitles, subtitleMap, subtitleLabelText);
        }

        // save the karaoke cue states
        if (karaokeEnabled) {
            // Script open state and scroll offset travel as extras and also go to SubtitleTrack
            // with the cues.
            intent.putExtra("scriptOpen", subtitleButton.isActivated());
            intent.putExtra("scriptPosition", karaokeView.getScriptScrollY());
            SubtitleTrack.setKaraoke(karaokeView.getCaptions(), subtitleButton.isActivated());
        }

        context.startActivity(intent);
    }

    /**
     * Reads the player position and passes it to updateProgress, which does the saving and UI
     * refresh.
     */
    private void saveCurrentPosition() {
        if (durationMs <= 0) return;

        int current = videoView.getCurrentPosition();
        updateProgress(current);
    }

    /**
     * Central refresh for one position; the tick loop, restoreState, caption taps and minimize all
     * route through it.
     */
    private void updateProgress(int ms) {
        if (durationMs <= 0) return;

        // A position of 0 is not written, so an earlier saved position is not overwritten with
        // zero here.
        if (ms > 0) VideoHistory.savePosition(context, source, ms);

        currentTimeText.setText(TimeUtils.formatDuration(ms));
        // Remaining time is the difference: duration 90000 and ms 30000 shows a dash followed by
        // the 60000 ms value.
        remainingTimeText.setText("-" + TimeUtils.formatDuration(durationMs - ms));

        // Skipped while the bar is pressed so a drag in progress is not pulled back by the timer.
        if (!seekBar.isPressed()) {
            int calProgress = (int) ((long) ms * MAX_PROGRESS / durationMs);
            seekBar.setProgress(calProgress);
        }

        if (subtitlesEnabled) {
            // show the caption for the current position
            SubtitleCue cue = SubtitleTrack.findCue(currentSubtitles, ms);
            showCaption(cue);
        }

        if (karaokeEnabled && karaokeView != null) {
            karaokeView.highlightAt(ms);
        }
    }

    /**
     * Called on completion: saves 0 so the next start begins at the beginning, leaving the bar
     * full and the times at the end.
     */
    private void resetPlayback() {
        VideoHistory.savePosition(this.context, this.source, 0);

        progressHandler.removeMessages(PROGRESS_MESSAGE);
        playPauseButton.setImageResource(R.drawable.bg_video_play_selector);
        seekBar.setProgress(MAX_PROGRESS);

        currentTimeText.setText(TimeUtils.formatDuration(durationMs));
        remainingTimeText.setText("-" + TimeUtils.formatDuration(0L));
        atStart = true;

        EventBus.post(new TitleHolder(source));
    }

    /**
     * For encrypted file sources, DrmHeaderManager.encryptAndStoreHeader is called on the file.
     */
    private void releaseCrypto() {
        if (encrypted && videoType == 103) {
            DrmHeaderManager.encryptAndStoreHeader(getContext(), source);
        }
    }

    /**
     * Saves the position only while playing, because a paused video already saved it in
     * pausePlayback.
     */
    private void close() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                VideoHistory.savePosition(context, source, videoView.getCurrentPosition());
            }
            videoView.stopPlayback();
            // Callers and bus handlers check for this null, so later events on a closed panel are
            // ignored.
            videoView = null;

            releaseCrypto();
        }

        parentLayout.removeView(this);
        progressHandler.removeMessages(PROGRESS_MESSAGE);

        // clear the saved karaoke state
        if (karaokeEnabled) SubtitleTrack.setKaraoke(null, false);
    }

    private void togglePlayPause(View v) {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                pausePlayback();
            } else {
                play();
            }
        }
    }


    private void pauseAndSave() {
        pausePlayback();
        saveCurrentPosition();
    }

    /**
     * The duration becomes known here through hidePoster.
     */
    private void onPrepared(MediaPlayer mediaPlayer) {
        hidePoster();

        // restore the paused state
        if (pauseOnPrepared) {
            pauseOnPrepared = false;

            // Posted so the pause runs after this callback returns rather than inside it;
            // pauseAndSave also refreshes the UI for the restored position.
            post(() -> pauseAndSave());
        }
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        resetPlayback();
    }

    private void startAnimation() {
        if (videoType == 104) {
            AnimationDrawable animation = (AnimationDrawable) animationView.getBackground();
            animationView.setVisibility(VISIBLE);
            animation.start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the caption's space in the layout between cues.
     */
    private void showCaption(SubtitleCue cue) {
        if (cue != null) {
            captionText.setText(Html.fromHtml(cue.text));
            captionText.setVisibility(VISIBLE);
        } else {
            captionText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Saves the position before pausing, then stops the tick loop and shows the play icon.
     */
    private void pausePlayback() {
        VideoHistory.savePosition(context, source, videoView.getCurrentPosition());
        progressHandler.removeMessages(PROGRESS_MESSAGE);
        playPauseButton.setImageResource(R.drawable.bg_video_play_selector);
        videoView.pause();
    }

    private void hidePoster() {
        // Reads the duration once the player is prepared; this is where a new video's duration is
        // first known.
        durationMs = videoView.getDuration();

        if (videoType == 104) {
            AnimationDrawable animation = (AnimationDrawable) animationView.getBackground();
            animationView.setVisibility(View.GONE);
            animation.stop();
        }
    }

    //--------------------------------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------------------------------

    public void restoreState(long current, long duration, boolean playing) {
        // Uses the duration passed in rather than waiting for onPrepared, so updateProgress below
        // can refresh the time labels and seek bar at once.
        durationMs = (int)duration;
        // A video that was not playing is paused after preparation. The flag is cleared in
        // onPrepared, so it acts once per restore.
        pauseOnPrepared = !playing;

        videoView.seekTo((int)current);

        updateProgress((int)current);
    }

    /**
     * Type 103 uses setVideoPath and type 104 setVideoURI; any other type sets no source on the
     * player.
     */
    public void setVideo(int type, String source) {
        if (type == 103) {
            videoView.setVideoPath(source);
        } else if (type == 104) {
            videoView.setVideoURI(Uri.parse(source));
        }

        // Must be assigned before startPlayback, which uses both for the DRM check and the
        // VideoHistory lookup.
        videoType = type;
        this.source = source;
        startPlayback();

        // initialize subtitles
        SubtitleTrack.setCaptions(null, null,null);

        // initialize karaoke texts
        SubtitleTrack.setKaraoke(null, false);
    }

    //--------------------------------------------------------------------------------------------
    // seek to video point (when tapped on a caption), initiated from KaraokeView
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCaptionClick(int ms) {
        // The UI is refreshed at once because the tick loop is not running while paused.
        seekToPosition(ms);
        updateProgress(ms);
    }

    //--------------------------------------------------------------------------------------------
    // state information
    //--------------------------------------------------------------------------------------------

    public int getCurrentPosition() {
        // Returns -1 once close() has released the player.
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }

        return -1;
    }

    // prefer english, then korean
    public String getDefaultSubtitleLanguage() {

        // default (english)
        if (subtitleMap.get(Locale.ENGLISH.getISO3Language()) != null) return Locale.ENGLISH.getISO3Language();

        if (subtitleMap.get(Locale.KOREAN.getISO3Language()) != null) return Locale.KOREAN.getISO3Language();
        else return " - ";
    }

    public int getDuration() {
        return durationMs;
    }

    public String getSource() {
        return source;
    }

    public int getVideoType() { return videoType; }

    /**
     * Near the end the position wraps to 0: duration 60000 and current 59700 gives 60200 > 60000,
     * so 0 is stored and the next start is from the beginning.
     */
    public void savePositionIfShown() {
        if (videoView != null && isShown()) {
            int current = videoView.getCurrentPosition();
            if (current + 500 > durationMs) current = 0;
            VideoHistory.savePosition(context, source, current);
        }
    }

    public boolean isMustWatch() { return mustWatch; }

    public boolean isPlaying() { return videoView != null && videoView.isPlaying(); }

    //--------------------------------------------------------------------------------------------
    // java - android callbacks
    //--------------------------------------------------------------------------------------------

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow, so bus events reach the panel only while
        // it is attached.
        EventBus.register(this);
    }

    @Subscribe
    public void onAudioPlay(SessionSnapshot event) {
        // Audio playback and audio resume both pause a playing video, saving its position.
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    @Subscribe
    public void onAudioResume(AudioPlayEvent event) {
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * The caption button shows or dismisses the language menu, toggles the karaoke script, or does
     * both if both features are on.
     */
    @Override
    public void onClick(View v) {
        if (R.id.video_subtitle == v.getId()) {
            if (subtitlesEnabled) {
                if (subtitleMenu.isMenuShown()) subtitleMenu.dismiss();
                else {
                    int x = (int) getResources().getDimension(R.dimen.video_current_time_margin);
                    int y = (int) getResources().getDimension(R.dimen.dimen_48);
                    // With a single language the menu drops down with no vertical offset instead
                    // of the 48 dimension.
                    if (subtitleMap != null && subtitleMap.size() == 1) {
                        y = (int) getResources().getDimension(R.dimen.dimen_0);
                    }
                    subtitleMenu.showAsDropDown(v, x, y);
                }
            }

            if (karaokeEnabled) {
                // The new visibility is the opposite of the current activated state; FlagHolder
                // then carries the new state to subscribers.
                karaokeView.setVisibility(v.isActivated() ? GONE : VISIBLE);
                v.setActivated(!v.isActivated());
                EventBus.post(new FlagHolder(v.isActivated()));
            }
        } else if (R.id.video_full == v.getId()) {
            openFullScreen();
        } else if (R.id.video_close == v.getId()) {
            // Subscribers are told before the panel tears itself down.
            EventBus.post(new VisibilityFlag());
            close();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // For encrypted file sources the header is handled again when the view leaves the window.
        releaseCrypto();
        super.onDetachedFromWindow();

        if (progressHandler != null) {
            progressHandler.removeMessages(PROGRESS_MESSAGE);
        }

        EventBus.unregister(this);
    }

    @Subscribe
    public void onFocusModeEntered(ViewerState.EmptyMarker event) {
        if (isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // save the subtitle cue states
        if (subtitlesEnabled) {
            String subtitleLabelText = subtitleLabel.getText().toString();
            SubtitleTrack.setCaptions(currentSubtitles, subtitleMap, subtitleLabelText);
        }

        // save the karaoke cue states
        if (karaokeEnabled) {
            SubtitleTrack.setKaraoke(karaokeView.getCaptions(), subtitleButton.isActivated());
        }

        return super.onSaveInstanceState();
    }

    @Subscribe
    public void onSubtitleChanged(NameHolder event) {
        if (subtitleMap != null) {
            if (TextUtils.isEmpty(event.name)) {
                currentSubtitles = null;
                subtitleLabel.setText(" - ");
            } else {
                if (Locale.ENGLISH.getISO3Language().equals(event.name)) {
                    currentSubtitles = subtitleMap.get(Locale.ENGLISH.getISO3Language());
                    subtitleLabel.setText("ENG");
                } else if (Locale.KOREAN.getISO3Language().equals(event.name)) {
                    currentSubtitles = subtitleMap.get(Locale.KOREAN.getISO3Language());
                    subtitleLabel.setText("KOR");
                }
            }
        }
    }

    @Subscribe
    public void onVideoClosed(VideoClosed event) {
        EventBus.post(new VisibilityFlag(false));
        close();
    }

    // restore playback position from full screen mode
    @Subscribe
    public void onVideoMinimized(LayoutState event) {

        if (videoView != null && event.index > 0) {
            videoView.seekTo(event.index);

            if (event.visible) {
                int current = VideoHistory.getPosition(context, source);
                seekAndPlay(current);
            }

            updateProgress(event.index);
        }

        // restore the karaoke state from full screen mode
        if (karaokeEnabled) {
            // event.locked is used as the script-open flag and event.order as the script scroll
            // offset, mirroring the extras sent by openFullScreen.
            subtitleButton.setActivated(event.locked);
            karaokeView.setVisibility(event.locked ? VISIBLE : GONE);

            // restore the karaoke cue position
            karaokeView.setScriptScrollY(event.order);

            // initialize karaoke html
            karaokeView.refreshCaptions(this);

            EventBus.post(new FlagHolder(event.locked));
        }
    }

    @Subscribe
    public void onVideoResume(VideoResumed event) {
        // Resumes only a paused player, from the position saved in VideoHistory.
        if (videoView != null && !videoView.isPlaying()) {
            int current = VideoHistory.getPosition(context, source);
            seekAndPlay(current);
        }
    }

    //--------------------------------------------------------------------------------------------
    // public modifiers
    //--------------------------------------------------------------------------------------------

    public void setMustWatch(boolean must) { mustWatch = must; }

    /**
     * Null or empty input returns early, leaving any captions from SubtitleTrack in place.
     */
    public void setSubtitles(ArrayList<SubtitleTrack> subtitles) {
        if (subtitles == null || subtitles.size() == 0) return;

        // text captions
        if (subtitlesEnabled) {
            // display cc button when subtitle exists
            if (subtitles != null && subtitles.size() > 0) {
                subtitleButton.setVisibility(View.VISIBLE);
                subtitleLabel.setVisibility(View.VISIBLE);
            }

            subtitleMap = new HashMap<>();

            if (subtitles != null) {
                // Each track is loaded from subtitleDir plus its path; a later track with the same
                // language replaces the earlier one in the map.
                for (SubtitleTrack track : subtitles) {
                    String path = PageImages.subtitleDir + track.path;
                    Collection<SubtitleCue> caption = SubtitleTrack.loadCues(path);
                    subtitleMap.put(track.language, caption);
                }

                String language = getDefaultSubtitleLanguage();
                currentSubtitles = subtitleMap.get(language);

                // initialize menu and button state for captions
                subtitleMenu = new SubtitleMenu(getContext(), subtitleMap);
                // Uppercasing turns "eng" into "ENG", the same label onSubtitleChanged uses.
                subtitleLabel.setText(language.toUpperCase());
            }

            // clear the saved caption state
            SubtitleTrack.setCaptions(null, null,null);
        }

        // karaoke rendering
        if (karaokeEnabled) {
            if (subtitles != null && subtitles.size() > 0) {
                subtitleButton.setVisibility(View.VISIBLE);
                subtitleLabel.setVisibility(View.VISIBLE);

                // karaoke shows the first subtitle track
                String path = PageImages.subtitleDir + subtitles.get(0).path;
                karaokeView.setCaptions(SubtitleTrack.loadKaraokeCues(path));
                karaokeView.setScriptScrollY(0);

                // initialize html source
                karaokeView.refreshCaptions(this);
            }

            // store the karaoke cues as not shown
            SubtitleTrack.setKaraoke(karaokeView.getCaptions(), false);
        }
    }
}
