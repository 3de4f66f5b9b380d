/*
 * Read-aloud control panel that plays page audio through the AudioFragment from
 * AudioFragment.getInstance, and single caption clips through its own MediaPlayer; each start
 * releases or stops the other. A Handler runs three delayed jobs: polling progress every 300 ms
 * into the wheels and seek bar, ending a clip at its end time, and starting a page's audio one
 * second after a jump. EventBus subscriptions, registered only while attached, react to clip taps,
 * audio completion, blind reading start and viewer pauses, and chain to the next page in blind
 * mode through ReadAloudHelper.
 */
package com.taldaro.viewer.read;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.dialog.ConfirmDialog;
import com.belsalin.dialog.MessageDialog;
import com.belsalin.event.Status;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.view.ProgressWheel;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.util.ui.ViewUtils;
import com.taldaro.util.TimeUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.R;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerHints;
import com.taldaro.viewer.player.AudioPlayer;
import com.taldaro.viewer.view.audio.AudioFragment;

import java.io.IOException;

import lib.xmlparser.LObject;

public class ReadPanel extends RelativeLayout implements View.OnClickListener, AudioPlayer.Listener {

    public static final int MSG_PROGRESS_ALT = 100;
    public static final int MSG_STOP_ALT = 200;
    public static final int MSG_START_PAGE_ALT = 300;

    private static final int MSG_NONE = 0;

    private static final int MSG_PROGRESS = 100;
    private static final int MSG_STOP = 200;
    private static final int MSG_START_PAGE = 300;

    private static final int MAX_SPEED_INDEX = 4;
    private static final float[] SPEED_STEPS = {
            0.55F, 0.7F, 1.0F, 1.5F, 1.75F
    };

    /**
     * Supplies the page step that getAudioSource and requestNextPage use; the code acts on steps 1
     * and 2.
     */
    private PageCache readSettings;
    private AudioFragment audioFragment;
    private long totalDuration;

    private ImageView playImage;
    private TextView elapsedText;
    private TextView durationText;
    private SeekBar progressBar;
    private ProgressWheel mainWheel;
    private ProgressWheel minimizedWheel;
    private SeekBar speedBar;

    private View gbButton;
    private View usButton;

    /**
     * Source of the page or spread now playing; onAudioPlayingCompleted checks the finished path
     * against it to decide whether the second page follows.
     */
    private ReadAudioSource pendingAudio;

    /**
     * Set only by a blind reading start event; while BookConfig.isBlindMode is on, page audio
     * starts only once this is true.
     */
    private boolean blindMode = false;
    private boolean readEnabled = false;
    /**
     * True from playClip until releasePlayer, even while the clip is still preparing, so a release
     * never skips a player in flight.
     */
    private boolean playerActive;
    /**
     * Gates requestPage and startPageAudio so delayed callbacks after detaching do nothing.
     */
    private boolean attached = false;

    private int currentPage = 0;
    // 100: stopped, 200: playing, 300: paused
    private int audioStatus = 100;

    private MediaPlayer mediaPlayer;

    private Book currentBook;

    private Context appContext;

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the view,
     * normally the main thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    if (audioFragment != null && audioFragment.isPlaying()) {
                        updateProgress(audioFragment.getPosition());
                        // Clearing before re-posting keeps a single poll pending even when
                        // playAudioFile or resumeAudio has queued another; once playback stops,
                        // the loop simply ends.
                        removeMessages(MSG_PROGRESS);
                        sendEmptyMessageDelayed(MSG_PROGRESS, 300);
                    }
                    break;
                case MSG_STOP:
                    releasePlayer();
                    break;
                case MSG_START_PAGE:
                    startPageAudio(msg.arg1);
                    break;
            }
        }
    };

    public ReadPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
    }

    /**
     * The 1.6 s delayed request fires only through requestPage, which drops it if the page changed
     * or the view detached meanwhile.
     */
    private void schedulePageRequest(int pageIndex) {
        postDelayed(
                () -> requestPage(pageIndex),
                1600
        );
    }

    /**
     * True only in blind mode with a known book whose end_page is at or before pageIndex, for
     * example end_page 20 and page 20.
     */
    private boolean isBeyondBookEnd(int pageIndex) {
        return BookConfig.isBlindMode
                && currentBook != null
                && currentBook.end_page <= pageIndex;
    }

    private boolean isAtAudioBoundary(int pageIndex) {
        return !BookConfig.isBlindMode && (
                (readSettings.isStepOne() && pageIndex == BookConfig.totalPages - 1)
                        || (readSettings.isDoubleSpread() && pageIndex == BookConfig.totalPages)
        );
    }

    /**
     * A clip from 1500 to 4000 ms seeks to 1500 and posts MSG_STOP 2500 ms later, which releases
     * the player; a non-positive duration plays on to the end of the file.
     */
    private void startClip(AudioSegment player, MediaPlayer mediaPlayer) {
        mediaPlayer.seekTo(player.startMs);
        mediaPlayer.start();
        if (player.durationMs > 0) {
            messageHandler.sendEmptyMessageDelayed(MSG_STOP, player.durationMs);
        }
    }

    private void requestPage(int pageIndex) {
        if (currentPage == pageIndex && attached) {
            ReadAloudHelper.requestNextPage(readSettings.getPageStep(), currentPage);
        }
    }

    /**
     * Pauses first so audio does not continue behind the dialog; Continue posts Status.Index(2)
     * and Restart moves to page 0.
     */
    private void showEndOfPageDialog() {
        if (isAudioPlaying()) {
            pauseAudio();
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), R.string.readEndTitle, R.string.readEndMessage);
        confirmDialog.setNegativeButton(R.string.readEndContinue, (dialog, which) -> {
            EventBus.post(new Status.Index(2));
            dialog.dismiss();
        });
        confirmDialog.setPositiveButton(R.string.readEndRestart, (dialog, which) -> {
            EventBus.post(new VideoArgs.VideoPosition(0, -1));
            dialog.dismiss();
        });
        confirmDialog.show();
    }

    private void notifyReadEnd() {
        if (isAudioPlaying()) {
            pauseAudio();
        }
        EventBus.post(new Status.StatusEmpty());
    }

    /**
     * Clears the display when a page has no audio; in blind mode it also schedules the next-page
     * request so reading moves past silent pages.
     */
    private void resetPanel() {
        elapsedText.setText("");
        durationText.setText("");
        progressBar.setProgress(0);
        mainWheel.setProgress(0);
        minimizedWheel.setProgress(0);
        playImage.setImageResource(R.drawable.ic_play);
        if (audioFragment != null) {
            audioFragment.stop();
        }
        if (BookConfig.isBlindMode) {
            schedulePageRequest(currentPage);
        }
    }

    private void showCompleted() {
        playImage.setImageResource(R.drawable.ic_play);
        minimizedWheel.setProgress(360);
        mainWheel.setProgress(360);
        elapsedText.setText(TimeUtils.formatDuration(totalDuration));
        progressBar.setProgress(1000);
    }

    /**
     * Reads the duration afresh on each tick; position 30000 of 120000 gives wheel 90 of 360 and
     * bar 250 of 1000. Long arithmetic keeps the products from overflowing, and a zero duration
     * skips the update.
     */
    private void updateProgress(long position) {
        totalDuration = audioFragment.getDuration();
        if (totalDuration > 0) {
            int wheelProgress = (int) (position * 360 / totalDuration);
            elapsedText.setText(TimeUtils.formatDuration(position));
            durationText.setText(TimeUtils.formatDuration(totalDuration));
            progressBar.setProgress((int) (position * 1000 / totalDuration));
            mainWheel.setProgress(wheelProgress);
            minimizedWheel.setProgress(wheelProgress);
        }
    }

    /**
     * Releases any clip first, starts the file, begins progress polling after 64 ms and registers
     * this panel for pause and finish callbacks.
     */
    public void playAudioFile(String path) {
        releasePlayer();
        if (audioFragment == null) {
            audioFragment = AudioFragment.getInstance();
        }
        audioFragment.play(appContext, path);
        playImage.setImageResource(R.drawable.ic_pause);
        messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 64);
        audioStatus = 200;
        addAudioListener2(this);
    }

    /**
     * playerActive is set before preparing so releasePlayer also frees a player still preparing,
     * and startClip runs once it is prepared. An IOException from setDataSource is only logged.
     */
    public void playClip(AudioSegment player) {
        try {
            stopPlayback();
            playerActive = true;
            (mediaPlayer = new MediaPlayer()).setDataSource(player.path);
            mediaPlayer.setOnPreparedListener(mediaPlayer -> startClip(player, mediaPlayer));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        releasePlayer();
        if (isAudioPlaying()) {
            stopAudio();
        }
        // Drops any pending clip stop so a timer from the previous clip cannot end the next one.
        messageHandler.removeMessages(MSG_STOP);
    }

    /**
     * Returns the fragment to normal speed and stops playback; it is called on detach.
     */
    public void resetSpeed() {
        if (audioFragment != null) {
            audioFragment.setPlaySpeed(1F);
        }
        pauseAudio();
    }

    protected void setAudioListener(AudioPlayer.Listener listener) {
        if (audioFragment != null) {
            audioFragment.removeAudioListener(listener);
        }
    }

    /**
     * Pauses, then reschedules the current page through jumpToPage so a changed voice is picked up
     * after the one-second delay.
     */
    public void restartPage() {
        if (isAudioPlaying()) {
            pauseAudio();
        }
        jumpToPage(currentPage);
    }

    /**
     * Continues from the fragment's current position; status 200 lets onFinished show the
     * completed state.
     */
    public void resumeAudio() {
        releasePlayer();
        if (audioFragment != null) {
            audioFragment.resume(audioFragment.getPosition());
        }
        playImage.setImageResource(R.drawable.ic_pause);
        messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 64);
        audioStatus = 200;
    }

    /**
     * Stops rather than pauses the fragment and records status 100, so ReadTool later restarts the
     * page instead of resuming it.
     */
    public void pauseAudio() {
        if (audioFragment != null && audioFragment.isPlaying()) {
            audioFragment.stop();
        }

        playImage.setImageResource(R.drawable.ic_play);
        messageHandler.removeMessages(MSG_PROGRESS);
        audioStatus = 100;
    }

    public void releasePlayer() {
        // Removed first so a pending clip stop cannot fire against a later player.
        messageHandler.removeMessages(MSG_STOP);
        if (playerActive) {
            if (mediaPlayer != null) {
                // An IllegalStateException from stop or release is logged, and playerActive is
                // still cleared.
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            playerActive = false;
        }
    }

    /**
     * Fragment callback for a pause; status 300 lets ReadTool resume instead of restarting.
     */
    @Override
    public void onPaused() {
        playImage.setImageResource(R.drawable.ic_play);
        messageHandler.removeMessages(MSG_PROGRESS);
        audioStatus = 300;
    }

    @Override
    public void onFinished() {
        // Acts only while status is 200, so a finish reported after a stop or pause does not
        // redraw the completed state.
        if (audioStatus == 200) {
            showCompleted();
            playImage.setImageResource(R.drawable.ic_play);
            messageHandler.removeMessages(MSG_PROGRESS);
            audioStatus = 100;
        }
    }

    protected void addAudioListener2(AudioPlayer.Listener listener) {
        if (audioFragment != null) {
            audioFragment.addAudioListener(listener);
        }
    }

    /**
     * With both voices offered, the buttons mirror the saved choice; with one, only that button is
     * selected and the other is left as it is.
     */
    public void updateVoiceSelection() {
        if (BookConfig.isGbPronunciation && BookConfig.isEnglishPronunciation) {
            String voice = ReadAloudHelper.getVoice(getContext());
            gbButton.setSelected(ReadAloudHelper.VOICE_GB.equals(voice));
            usButton.setSelected(ReadAloudHelper.VOICE_US.equals(voice));
        } else if (BookConfig.isGbPronunciation) {
            gbButton.setSelected(true);
        } else if (BookConfig.isEnglishPronunciation) {
            usButton.setSelected(true);
        }
    }

    public int getAudioStatus() {
        return audioStatus;
    }

    public boolean isAudioPlaying() {
        return audioFragment != null && audioFragment.isPlaying();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        EventBus.register(this);
    }

    /**
     * With several captions, the one matching the current voice is played; a single caption is
     * played as it is; an empty or null list does nothing.
     */
    @com.squareup.otto.Subscribe
    public void onAudioClicked(VideoArgs.SessionSnapshot event) {
        if (event.subtitles != null) {
            if (event.subtitles.size() > 1) {
                LObject caption = ReadAloudHelper.findAudioByLanguage(getContext(), event.subtitles);
                playClip(new AudioSegment(caption));
            } else if (event.subtitles.size() == 1) {
                playClip(new AudioSegment(event.subtitles.get(0)));
            }
        }
    }

    /**
     * For spreads, when the first page (gbPath) finishes, the second follows if its file exists.
     * Otherwise blind reading shows the end dialog from end_page - 1 onward (page 19 with end_page
     * 20, for example) or requests the next spread, and without blind reading the panel shows
     * completion. Single pages chain or complete in the same way, and other step values do
     * nothing.
     */
    @com.squareup.otto.Subscribe
    public void onAudioPlayingCompleted(VideoArgs.Caption event) {
        int pageStep = readSettings.getPageStep();
        if (pageStep != 1) {
            if (pageStep == 2) {
                if (pendingAudio.matchesGbPath(event.text) && pendingAudio.hasUsAudio()) {
                    playAudioFile(pendingAudio.usPath);
                } else if (readEnabled && BookConfig.isBlindMode) {
                    if (currentPage >= currentBook.end_page - 1) {
                        showEndOfPageDialog();
                    } else {
                        ReadAloudHelper.requestNextPage(2, currentPage);
                    }
                } else {
                    showCompleted();
                }
            }
        } else if (readEnabled && BookConfig.isBlindMode) {
            ReadAloudHelper.requestNextPage(1, currentPage);
        } else {
            showCompleted();
        }
    }

    /**
     * Position 2 starts blind reading: it stores the book and begins the current page at once,
     * without the jumpToPage delay.
     */
    @com.squareup.otto.Subscribe
    public void onBlindReadingStart(Status.BookRef event) {
        if (event.position == 2) {
            readEnabled = true;
            blindMode = true;
            currentBook = event.book;
            startPageAudio(currentPage);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ivPlay) {
            // The play button acts on the fragment's own state: playing pauses, paused resumes and
            // stopped replays the same source; with no source it shows a toast.
            if (audioFragment != null && !TextUtils.isEmpty(audioFragment.getSource())) {
                switch (audioFragment.getState()) {
                    case PLAYING:
                        stopAudio();
                        break;
                    case PAUSE:
                        resumeAudio();
                        break;
                    case STOP:
                        playAudioFile(audioFragment.getSource());
                        break;
                    default:
                        break;
                }
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.noAudio), 1).show();
            }
        } else if (viewId == R.id.btnGb) {
            // Choosing an offered voice saves it and restarts the page so that voice's audio
            // loads; an unavailable voice gets a message that closes after 1.5 s.
            if (BookConfig.isGbPronunciation) {
                if (!gbButton.isSelected()) {
                    gbButton.setSelected(true);
                    usButton.setSelected(false);
                    ReadAloudHelper.setVoice(getContext(), ReadAloudHelper.VOICE_GB);
                    restartPage();
                }
            } else {
                MessageDialog messageDialog = new MessageDialog(getContext(), R.string.gbVoiceUnavailable);
                messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                messageDialog.show();
                messageDialog.dismissAfter(1500L);
            }
        } else if (viewId == R.id.btnUs) {
            if (BookConfig.isEnglishPronunciation) {
                if (!usButton.isSelected()) {
                    usButton.setSelected(true);
                    gbButton.setSelected(false);
                    ReadAloudHelper.setVoice(getContext(), ReadAloudHelper.VOICE_US);
                    restartPage();
                }
            } else {
                MessageDialog messageDialog = new MessageDialog(getContext(), R.string.usVoiceUnavailable);
                messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                messageDialog.show();
                messageDialog.dismissAfter(1500L);
            }
        } else {
            // Slow and fast step the speed bar by one within 0 to MAX_SPEED_INDEX, and its
            // listener applies the speed: index 2 plays at 1.0x, and one fast tap gives 1.5x.
            if (viewId == R.id.ivSlow) {
                speedBar.setProgress(speedBar.getProgress() - 1 < 0 ? 0 : speedBar.getProgress() - 1);
            } else if (viewId == R.id.ivFast) {
                speedBar.setProgress(
                        speedBar.getProgress() + 1 > MAX_SPEED_INDEX ? MAX_SPEED_INDEX : speedBar.getProgress() + 1
                );
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing attached first makes pending page requests and page starts do nothing.
        super.onDetachedFromWindow();
        attached = false;
        resetSpeed();
        releasePlayer();
        EventBus.unregister(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        readSettings = PageCache.getInstance(getContext());
        gbButton = findViewById(R.id.btnGb);
        gbButton.setOnClickListener(this);
        usButton = findViewById(R.id.btnUs);
        usButton.setOnClickListener(this);
        speedBar = findViewById(R.id.sbSpeed);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The length check keeps a bar with a larger max from indexing past the table.
                if (audioFragment != null && SPEED_STEPS.length > progress) {
                    audioFragment.setPlaySpeed(SPEED_STEPS[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        mainWheel = findViewById(R.id.pwProgress);
        playImage = findViewById(R.id.ivPlayState);
        elapsedText = findViewById(R.id.tvElapsed);
        durationText = findViewById(R.id.tvDuration);
        progressBar = findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long lastSeekTime = 0;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Drag seeks are throttled to one per 300 ms; progress maps to time, so 250 of
                // 1000 on a 120000 ms track seeks to 30000.
                if (audioFragment != null && fromUser
                        && System.currentTimeMillis() - lastSeekTime > 300) {
                    audioFragment.seekTo(audioFragment.getDuration() * bar.getProgress() / bar.getMax());
                    lastSeekTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // A final seek on release makes the resting position win even if the last drag
                // move was throttled.
                if (audioFragment != null) {
                    audioFragment.seekTo(audioFragment.getDuration() * bar.getProgress() / bar.getMax());
                }
            }
        });
        findViewById(R.id.ivPlay).setOnClickListener(this);
        findViewById(R.id.ivSlow).setOnClickListener(this);
        findViewById(R.id.ivFast).setOnClickListener(this);
        updateVoiceSelection();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Portrait passes -1 as the top margin; landscape places the panel below the page view
        // height plus the navigation bar.
        if (changed) {
            int topMargin;
            if (ScreenUtils.isPortrait(getContext())) {
                topMargin = -1;
            } else {
                topMargin = PageLayout.viewHeight + ScreenUtils.getNavigationBarHeight(getContext());
            }

            ViewUtils.setTopMargin(this, topMargin);
        }

    }

    /**
     * Shows a confirm dialog whose message depends on the toggle; confirming posts
     * Status.Index(3).
     */
    @com.squareup.otto.Subscribe
    public void onMDRRet(Status.Toggle event) {
        ConfirmDialog confirmDialog = new ConfirmDialog(
                getContext(), R.string.mdrTitle,
                event.enabled ? R.string.mdrMessageEnabled : R.string.mdrMessageDisabled);
        confirmDialog.setNegativeButton(R.string.mdrConfirm, (dialog, which) -> {
            EventBus.post(new Status.Index(3));
            dialog.dismiss();
        });
        confirmDialog.setPositiveButton(R.string.mdrDismiss, (dialog, which) -> {
            dialog.dismiss();
        });
        confirmDialog.show();
    }

    @com.squareup.otto.Subscribe
    public void onViewerPaused(ViewerHints.PauseHint event) {
        if (isAudioPlaying()) {
            pauseAudio();
        }
    }

    public void setMinimizedProgress(ProgressWheel wheel) {
        minimizedWheel = wheel;
    }

    public void setReadEnabled(boolean enabled) {
        readEnabled = enabled;
    }

    /**
     * A jump past the book end in blind mode shows the end dialog. Otherwise, when reading is on,
     * the page start is queued one second later and replaces any earlier one, so fast page turns
     * start only the last page. Current audio and any clip stop, and the bars reset, either way.
     */
    public void jumpToPage(int pageIndex) {
        if (isBeyondBookEnd(pageIndex)) {
            showEndOfPageDialog();
        } else if (readEnabled && (blindMode || !BookConfig.isBlindMode)) {
            Message msg = new Message();
            msg.what = MSG_START_PAGE;
            msg.arg1 = pageIndex;
            messageHandler.removeMessages(MSG_START_PAGE);
            messageHandler.sendMessageDelayed(msg, 1000L);
        }
        if (isAudioPlaying()) {
            pauseAudio();
        }
        if (playerActive) {
            releasePlayer();
        }
        progressBar.setProgress(0);
        minimizedWheel.setProgress(0);
        mainWheel.setProgress(0);
        currentPage = pageIndex;
    }

    /**
     * Plays the first file, or for a spread the second if only it exists; with neither, resetPanel
     * clears the display and, in blind mode, moves on.
     */
    public void startPageAudio(int pageIndex) {
        if (this.attached) {
            int pageStep = this.readSettings.getPageStep();
            this.currentPage = pageIndex;
            if (this.blindMode || !BookConfig.isBlindMode) {
                this.pendingAudio = ReadAloudHelper.getAudioSource(this.getContext(), pageStep, pageIndex);
                if (this.pendingAudio.hasGbAudio()) {
                    this.playAudioFile(this.pendingAudio.gbPath);
                } else if (pageStep == 2 && this.pendingAudio.hasUsAudio()) {
                    this.playAudioFile(this.pendingAudio.usPath);
                } else {
                    this.pauseAudio();
                    this.resetPanel();
                }
            }
        }
    }

    /**
     * Pauses the fragment and records status 300 so playback can resume from the same position.
     */
    public void stopAudio() {
        if (this.audioFragment != null) {
            this.audioFragment.pause();
        }

        this.playImage.setImageResource(R.drawable.ic_play);
        this.messageHandler.removeMessages(0);
        this.audioStatus = 300;
    }

}
