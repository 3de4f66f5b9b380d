/*
 * Runs a speaking exercise: it loads a book's keyword sentences, shows them one at a time, plays
 * the model audio, records the user's reading, plays it back and uploads it. The user steps
 * through with next until done, which reports stage completion and offers to exit or start over.
 * Server results arrive as bus events handled by the @Subscribe methods. One handler drives both
 * the level meter while recording and the progress wheel while listening. The recorder's getState
 * is compared with STATE_RECORDING and STATE_LISTENING, which also name the two panels
 * setRecordingState switches.
 */
package com.belsalin.recording;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.squareup.otto.Subscribe;

import com.belsalin.BaseActivity;
import com.belsalin.dialog.BookDialog;
import com.belsalin.dialog.ConfirmDialog;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.event.Flags;
import com.belsalin.event.Holder;
import com.belsalin.util2.SingleClickListener;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.delivery.BookDTO;
import com.belsalin.rest.response.dao.Keyword;
import com.belsalin.rest.response.dao.User;
import com.belsalin.sync.word.BookApi;
import com.belsalin.sync.word.BookQueryApi;
import com.belsalin.sync.word.StudyApi;
import com.belsalin.view.ProgressWheel;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.util.PermissionUtils;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

public class RecordingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Derived from the class hash to tag this screen's requests; completeRequestCode is one higher
     * and marks the stage completion call in onAccessKeyRenewed.
     */
    public static final int activityRequestCode = RecordingActivity.class.hashCode();
    private static final int completeRequestCode = activityRequestCode + 1;
    /**
     * Interval between meter updates and also each DecibelAnimation's duration, so one animation
     * ends as the next starts.
     */
    private static final int ANIMATION_DELAY_MS = 240;
    private static final int PROGRESS_DELAY_MS = 100;
    private static final int MSG_ANIMATE = 1;
    private static final int MSG_PROGRESS = 2;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_LISTENING = 2;

    private String bookId;
    private String series;
    private long startTime;

    private int currentIndex;
    private int currentSentenceIdx;
    private int doneFlag = 0;

    private TextView sentenceCursor;
    private TextView guideText;

    private ImageButton statusButton;
    private ImageButton playButton;
    private ImageButton listenButton;
    private ProgressWheel recordProgress;

    private View recordingView;
    private View listenView;
    private View decibelView;
    private View secondDecibelView;

    private TextSwitcher sentenceSwitcher;
    private SentencePlayer sentencePlayer;
    private Keyword currentKeyword;
    private ArrayList<Keyword> keywords;
    private AudioRecorderPlayer recorder;

    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Restarts from the first sentence and repeats finishRecording's UI reset, but keeps the
     * record panel shown; next is shown and done hidden again.
     */
    private void onContinueConfirmed(DialogInterface dialog, int which) {
        showSentence(0);
        guideText.setText(R.string.record_start_guide);
        decibelView.setVisibility(View.GONE);
        secondDecibelView.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.ic_record_play);
        uiHandler.removeMessages(MSG_ANIMATE);
        setRecordingState(STATE_RECORDING);
        findViewById(R.id.record_next).setVisibility(View.VISIBLE);
        findViewById(R.id.record_done).setVisibility(View.GONE);
        dialog.dismiss();
    }

    private View createSentenceView() {
        return LayoutInflater.from(this).inflate(R.layout.record_sentence, sentenceSwitcher, false);
    }

    private void onCancelExit(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Model audio is stopped and any running recording ended first, so sentence audio never
     * overlaps the microphone. The player is created lazily and reused.
     */
    private void playSentence() {
        if (sentencePlayer != null && sentencePlayer.isPlaying()) {
            sentencePlayer.stop();
        }

        if (recorder != null && recorder.getState() == STATE_RECORDING) {
            finishRecording();
        }

        if (currentKeyword != null) {
            if (sentencePlayer == null) {
                sentencePlayer = new SentencePlayer();
            }
            sentencePlayer.playUrl(currentKeyword.audio_path);
        }
    }

    /**
     * Model audio and recording playback are silenced before the dialog. The negative button exits
     * through onExitConfirmed; the positive button starts over through onContinueConfirmed.
     */
    private void showCompleteDialog() {
        if (sentencePlayer != null && sentencePlayer.isPlaying()) {
            sentencePlayer.stop();
        }

        if (recorder != null && recorder.getState() == STATE_LISTENING) {
            stopRecordingPlayback();
        }

        ConfirmDialog dialog = new ConfirmDialog(this, R.string.recording_complete_title, R.string.recording_complete);
        dialog.setNegativeButton(R.string.recording_positive, (dialog1, which) -> onExitConfirmed(dialog1, which));
        dialog.setPositiveButton(R.string.recording_negative, (dialog1, which) -> onContinueConfirmed(dialog1, which));
        dialog.show();
    }

    private void stopRecordingPlayback() {
        if (recorder != null) {
            recorder.pausePlayback();
        }

        playButton.setImageResource(R.drawable.ic_record_play);
    }

    /**
     * A recording still running is stopped before playback. The progress loop started here keeps
     * rescheduling until onDestroy clears the handler.
     */
    private void startRecordingPlayback() {
        if (recorder != null) {
            if (recorder.getState() == STATE_RECORDING) {
                recorder.stopRecording();
            }
            recorder.startPlayback();
        }

        uiHandler.sendEmptyMessage(MSG_PROGRESS);
        playButton.setImageResource(R.drawable.ic_record_pause);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionAndRecord() {
        // Below Android 6 the permission is granted at install, so recording starts at once;
        // otherwise request code 5000 routes the answer to onRequestPermissionsResult.
        if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startRecording();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5000);
        }
    }

    private void showSentence(int index) {
        if (keywords == null) {
            return;
        }

        // An index past the end changes nothing, so extra next taps are harmless. The cursor is
        // 1-based: index 2 of 5 keywords reads "3 / 5", and Locale.US keeps the digits Western.
        if (keywords.size() > index) {
            currentIndex = index;
            currentKeyword = keywords.get(index);
            currentSentenceIdx = currentKeyword.sent_idx;
            sentenceSwitcher.setText(currentKeyword.sentence);
            sentenceCursor.setText(String.format(Locale.US, "%d / %d", index + 1, keywords.size()));
        }

        // On the last sentence next is swapped for done; only onContinueConfirmed swaps them back.
        if (index + 1 == keywords.size()) {
            findViewById(R.id.record_next).setVisibility(View.GONE);
            findViewById(R.id.record_done).setVisibility(View.VISIBLE);
        }
    }

    private void setRecordingState(int state) {
        switch (state) {
            case STATE_RECORDING:
                listenView.setVisibility(View.GONE);
                recordingView.setVisibility(View.VISIBLE);
                break;
            case STATE_LISTENING:
                // Entering listening mode clears the wheel so an earlier playback's progress isn't
                // shown for the new take.
                recordProgress.setProgress(0);
                recordingView.setVisibility(View.GONE);
                listenView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void startRecording() {
        if (sentencePlayer != null && sentencePlayer.isPlaying()) {
            sentencePlayer.stop();
        }

        if (recorder != null && recorder.getState() == STATE_RECORDING) {
            recorder.stopRecording();
        }

        // A fresh recorder is made for every take, dropping the previous one; it records under
        // this book and the current sentence's sent_idx.
        recorder = new AudioRecorderPlayer();
        recorder.startRecording(this, bookId, currentSentenceIdx);

        guideText.setText(R.string.record_stop_guide);
        decibelView.setVisibility(View.VISIBLE);
        secondDecibelView.setVisibility(View.VISIBLE);
        // Starts the level meter loop, which reschedules itself only while the recorder reports
        // STATE_RECORDING.
        uiHandler.sendEmptyMessage(MSG_ANIMATE);
    }

    private void finishRecording() {
        if (recorder != null) {
            recorder.stopRecording();
        }

        guideText.setText(R.string.record_start_guide);
        decibelView.setVisibility(View.GONE);
        secondDecibelView.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.ic_record_play);

        // Removing pending animate messages ends the meter loop at once instead of after one more
        // tick.
        uiHandler.removeMessages(MSG_ANIMATE);
        setRecordingState(STATE_LISTENING);

        ViewUtils.resize(decibelView, 0, 0);
        ViewUtils.resize(secondDecibelView, 0, 0);
        StudyApi.uploadRecord(this, bookId, currentSentenceIdx, recorder.getRecordingFile());
    }

    @Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed result) {
        // After a successful key renewal the request that needed it is repeated: the book fetch
        // for activityRequestCode or stage completion for completeRequestCode. A failed renewal
        // posts Flags, which onLogout subscribes to and answers by finishing.
        if (result.requestCode == activityRequestCode && result.success) {
            BookApi.fetchBookDetail(this, activityRequestCode, bookId);
        } else if (result.requestCode == completeRequestCode && result.success) {
            StudyApi.completeStage(this, completeRequestCode, bookId, 4);
        } else if (!result.success) {
            EventBus.post(new Flags(true, true));
        }
    }

    @Subscribe
    public void onBookDetailReady(BookDTO.Detail detail) {
        if (detail.success) {
            // Keyword.filter may return null, in which case no sentence is shown and the toast
            // below fires; a failed response leaves any earlier list in place.
            keywords = Keyword.filter(detail.response.keywords);
            if (keywords != null) {
                showSentence(0);
            }
        }

        if (keywords == null) {
            Toast.makeText(this, R.string.alert_sentence_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_status:
                // The status button toggles: it ends a running take, otherwise it starts one after
                // the permission check.
                if (recorder != null && recorder.getState() == STATE_RECORDING) {
                    finishRecording();
                } else {
                    checkPermissionAndRecord();
                }
                break;
            case R.id.record_play:
                if (recorder != null && recorder.getState() == STATE_LISTENING) {
                    stopRecordingPlayback();
                } else {
                    startRecordingPlayback();
                }
                break;
            case R.id.record_close:
                finish();
                break;
            case R.id.record_again:
                // Record again shows the recording panel and starts a new take, replacing the
                // previous recorder.
                setRecordingState(STATE_RECORDING);
                checkPermissionAndRecord();
                break;
            case R.id.record_next:
                // Advancing needs a network connection; model audio and recording playback are
                // halted so they don't carry over to the next sentence.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (sentencePlayer != null && sentencePlayer.isPlaying()) {
                        sentencePlayer.stop();
                    }

                    if (recorder != null && recorder.getState() == STATE_LISTENING) {
                        recorder.pausePlayback();
                    }

                    showSentence(currentIndex + 1);
                    setRecordingState(STATE_RECORDING);
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_stage_4_drop_network);
                }
                break;
            case R.id.record_done:
                doneFlag = 1;
                // Completion is sent with completeRequestCode so that, after an access key
                // renewal, onAccessKeyRenewed repeats this call.
                StudyApi.completeStage(this, completeRequestCode, bookId, 4);
                showCompleteDialog();
                break;
        }
    }

    // Drives the decibel animation while recording and the progress wheel while listening
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_ANIMATE:
                    if (recorder != null && recorder.getState() == STATE_RECORDING) {
                        // The meter offset is the status button width less 50 and its maximum is
                        // the recording panel width; the outer view aims 50 px larger so it rings
                        // the inner one.
                        int decibelWidth = DecibelAnimation.computeDecibelWidth(statusButton.getWidth() - 50, recordingView.getWidth(), recorder.getMaxAmplitude());
                        decibelView.startAnimation(new DecibelAnimation(decibelView, decibelWidth, ANIMATION_DELAY_MS));
                        secondDecibelView.startAnimation(new DecibelAnimation(secondDecibelView, decibelWidth + 50, ANIMATION_DELAY_MS));
                        // Removing before re-sending keeps a second startRecording from running
                        // two loops at once.
                        removeMessages(MSG_ANIMATE);
                        sendEmptyMessageDelayed(MSG_ANIMATE, ANIMATION_DELAY_MS);
                    }
                    break;
                case MSG_PROGRESS:
                    if (recorder != null && recorder.getState() == STATE_LISTENING) {
                        recordProgress.setProgress(recorder.getPlaybackProgress());
                    }
                    // Unlike the animate loop, progress polling reschedules whatever the state and
                    // updates the wheel only while listening.
                    removeMessages(MSG_PROGRESS);
                    sendEmptyMessageDelayed(MSG_PROGRESS, PROGRESS_DELAY_MS);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        // "bid" names the book; "baseDir", read below, is the local folder used by the cover
        // dialog and the blurred background.
        bookId = getIntent().getStringExtra("bid");
        series = getIntent().getStringExtra("series");
        startTime = System.currentTimeMillis();
        sentenceCursor = (TextView) findViewById(R.id.sentence_cursor);
        guideText = (TextView) findViewById(R.id.record_guide);
        statusButton = (ImageButton) findViewById(R.id.record_status);
        statusButton.setOnClickListener(this);
        recordProgress = (ProgressWheel) findViewById(R.id.record_play_progress);
        recordProgress.setProgress(0);
        playButton = (ImageButton) findViewById(R.id.record_play);
        playButton.setOnClickListener(this);
        recordingView = findViewById(R.id.recording_record);
        listenView = findViewById(R.id.recording_listen);
        decibelView = findViewById(R.id.record_decibel);
        secondDecibelView = findViewById(R.id.record_second_decibel);
        sentenceSwitcher = (TextSwitcher) findViewById(R.id.sentence_switcher);
        sentenceSwitcher.setFactory(() -> createSentenceView());
        sentenceSwitcher.setInAnimation(this, R.anim.sentence_in);
        sentenceSwitcher.setOutAnimation(this, R.anim.sentence_out);
        findViewById(R.id.record_close).setOnClickListener(this);
        findViewById(R.id.record_again).setOnClickListener(this);
        findViewById(R.id.record_next).setOnClickListener(this);
        findViewById(R.id.record_done).setOnClickListener(this);
        findViewById(R.id.record_status).setOnClickListener(this);
        listenButton = (ImageButton) findViewById(R.id.sentence_listen);
        listenButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (v.getId() == R.id.sentence_listen) {
                    playSentence();
                }
            }
        });

        String baseDir = getIntent().getStringExtra("baseDir");

        // The intro dialog shows the book's first thumbnail; its action button only dismisses it,
        // while the cover listener closes the activity.
        BookDialog bookDialog = new BookDialog(this, 4, baseDir + "/thumbnail/t_0001.ipf", ScreenUtils.isNormalScreenSize(this));
        bookDialog.setActionListener((dialog, which) -> dialog.dismiss());
        bookDialog.setCoverListener((dialog, which) -> onCancelExit(dialog, which));
        bookDialog.show();

        ImageView imageView = (ImageView) findViewById(R.id.blur_bg);
        BlurBackgroundTask backgroundTask = new BlurBackgroundTask(this, imageView);
        backgroundTask.execute(baseDir);

        // Sample users fetch the detail through BookQueryApi, others through BookApi, both tagged
        // with activityRequestCode.
        if (User.isSampleUser(this)) {
            BookQueryApi.fetchBookDetail(this, activityRequestCode, bookId);
        } else {
            BookApi.fetchBookDetail(this, activityRequestCode, bookId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all handler messages stops both loops so they no longer touch this activity's
        // views.
        uiHandler.removeCallbacksAndMessages(null);

        // A recording is stopped only when the activity is really finishing, not when it is
        // destroyed for recreation.
        if (isFinishing() && recorder != null && recorder.getState() == STATE_RECORDING) {
            recorder.stopRecording();
        }
    }

    @Subscribe
    public void onLogout(Flags flags) {
        finish();
    }

    @Override
    protected String getScreenName() {
        return "MDR_SpeakUp";
    }

    /**
     * Pausing stops model audio and recording playback but leaves an ongoing recording running.
     */
    protected void onPause() {
        super.onPause();

        if (sentencePlayer != null && sentencePlayer.isPlaying()) {
            sentencePlayer.stop();
        }

        if (recorder != null && recorder.getState() == STATE_LISTENING) {
            stopRecordingPlayback();
        }
    }

    /**
     * A Holder.HolderEmpty event resets the wheel and play icon when recording playback completes.
     */
    @Subscribe
    public void onRecordPlayComplete(Holder.HolderEmpty holder) {
        recordProgress.setProgress(0);
        playButton.setImageResource(R.drawable.ic_record_play);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since only RECORD_AUDIO was requested; a grant starts
        // recording right away.
        if (grantResults.length > 0) {
            if (requestCode == 5000) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, R.string.runtime_permission_has_been_denied, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.runtime_permission_check_settings, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
