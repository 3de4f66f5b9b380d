/*
 * Runs an exercise screen made of cropped page regions, with an audio panel that slides up and
 * down and an overlay container for fly-in images or a video panel. Subclasses supply the page
 * lookups and the matchesPage rule. collectCropPages walks a page-keyed map of parsed exercise
 * objects, keeps the ones matchesPage accepts, and turns each into a FocusPage sized to the screen
 * by createCropPage. Subscribed handlers drive the audio panel, the overlays and the quiz-answer
 * state. audioPanelShown and flyinShown record what is currently on screen. onCreate looks views
 * up by id, so a subclass must set its content view before calling it.
 */
package com.taldaro.viewer.focus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.taldaro.device.KeyboardUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerConstants;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.panel.AnswerPanel;
import com.taldaro.viewer.panel.VideoControlView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.audio.AudioControlView;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public abstract class AbsCropActivity extends Activity implements View.OnClickListener {
    /**
     * Moves together with the audio panel and toggles it; the audio close button hides it.
     */
    private View expandButton;
    private AudioControlView audioView;
    private AnswerPanel flyinPanel;
    /**
     * True while the audio panel is slid into view; toggleAudioPanel flips it and
     * onAudioPlayRequested forces it true.
     */
    private boolean audioPanelShown = false;
    /**
     * Set when a fly-in or video panel is added to overlayContainer; both close handlers remove a
     * panel only while it is set.
     */
    private boolean flyinShown = false;
    private VideoControlView videoPanel;
    private RelativeLayout overlayContainer;
    /**
     * Copied from the TripleInt id in onQuizAnswering and posted back by closeWithResult.
     */
    private int quizAnswerState = 0;
    private boolean quizActive = false;

    /**
     * Returns null when the view with this id is missing or is not an AudioControlView; otherwise
     * it sets layout mode 1 and starts the view hidden.
     */
    private AudioControlView findAudioView() {
        AudioControlView audioView = null;

        View v = findViewById(R.id.audioControl);
        if (v instanceof AudioControlView) {
            audioView = (AudioControlView) v;
            audioView.setLayoutMode(1);
            audioView.setVisibility(View.GONE);
        }
        return audioView;
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int which) {
        resetExercise();
        dialogInterface.dismiss();
    }

    /**
     * Animates the panel and the expand button together on "y" for 320 ms. For example, with panel
     * top 1000, panel height 200 and button height 50, hiding runs 1000 to 1250 to 1200, so both
     * overshoot and settle one panel height lower; showing runs 1200 back to 1000. Looping
     * playback stops on hide and starts on show.
     */
    private void toggleAudioPanel() {
        if (null == audioView || null == expandButton) {
            return;
        }

        // getTop is the layout position and ignores the translation left by an earlier animation,
        // so each run starts from the same base points.
        int ay = audioView.getTop();
        int by = expandButton.getTop();
        float ah = audioView.getHeight();
        float bh = expandButton.getHeight();

        if (audioPanelShown) {
            ObjectAnimator audioPanel = ObjectAnimator.ofFloat(audioView, "y", ay, ay + ah + bh, ay + ah);
            ObjectAnimator expandButton = ObjectAnimator.ofFloat(this.expandButton, "y", by, by + ah + bh, by + ah);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(audioPanel, expandButton);
            set.setDuration(320).start();
            audioView.stopLooping();
        } else {
            ObjectAnimator audioPanel = ObjectAnimator.ofFloat(audioView, "y", ay + ah, ay);
            ObjectAnimator expandButton = ObjectAnimator.ofFloat(this.expandButton, "y", by + ah, by);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(audioPanel, expandButton);
            set.setDuration(320).start();
            audioView.startLooping();
        }
        audioPanelShown = !audioPanelShown;
    }

    /**
     * A cancelable confirm dialog; confirm resets the exercise through the subclass and cancel
     * only dismisses it.
     */
    protected void showExitDialog() {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(R.string.resetDialogTitle);
        alertDlg.setMessage(R.string.resetDialogMessage).setCancelable(true);
        alertDlg.setPositiveButton(R.string.dialogConfirm, (dialog, which) -> {
            onExitConfirmed(dialog, which);
        }).setNegativeButton(R.string.dialogCancel, (dialog, which) -> {
            dialog.dismiss();
        }).show();
    }


    /**
     * While quiz answering is active, hides the soft keyboard and posts a TripleInt carrying
     * quizAnswerState, 0 and false, then finishes.
     */
    protected void closeWithResult() {
        if (quizActive) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            EventBus.post(new ViewerLayout.TripleInt(quizAnswerState, 0, false));
        }
        finish();
    }


    /**
     * "Rect" is read as comma-separated floats for left, top, width and height, each truncated to
     * int. pageNumber is the map key passed in by collectCropPages.
     */
    protected FocusPage createCropPage(int pageNumber, int maxWidth, int maxHeight, LObject exerciseObj) {

        float viewerMargin = getResources().getDimension(R.dimen.viewerMargin);
        float bottomMargin = getResources().getDimension(R.dimen.bottomMargin);
        FocusPage cp = new FocusPage(pageNumber - 1);

        String[] rect = exerciseObj.getValue("Rect").split(",");
        int x = (int) Float.parseFloat(rect[0]);         // Left
        int y = (int) Float.parseFloat(rect[1]);         // Top
        int width = (int) Float.parseFloat(rect[2]);
        int height = (int) Float.parseFloat(rect[3]);

        // Negative origins are clamped to 0 while width and height are kept, so the crop shifts
        // rather than shrinks.
        cp.left = Math.max(0, x);
        cp.top = Math.max(0, y);
        cp.width = width;
        cp.height = height;

        // Fit the crop to the available width first, then to the height if it does not fit
        float availableWidth = maxWidth - 2.0F * viewerMargin;

        // Scale is source pixels per view pixel. maxWidth 1080 with viewerMargin 20 gives 1040, so
        // a 520x400 crop gets scale 0.5 and layoutHeight 800.
        cp.scale = cp.width / availableWidth;
        cp.layoutHeight = (int) (cp.height / cp.scale);
        cp.layoutWidth = (int) availableWidth;

        float availableHeight = maxHeight - bottomMargin - viewerMargin;
        // The crop is refitted to the height only when the width fit is too tall. Aspect ratio is
        // kept: with availableHeight 600, scale becomes 400/600 and layoutWidth becomes 780.
        if (availableHeight < cp.layoutHeight) {
            // The scale is recomputed from the height before it divides the width, which replaces
            // the earlier width fit.
            cp.layoutWidth = (int) (cp.width / (cp.scale = cp.height / availableHeight));
            cp.layoutHeight = (int) availableHeight;
        }

        // When present, Order becomes groupId; a missing or empty value leaves the default, and a
        // non-integer makes Integer.parseInt throw.
        String order = exerciseObj.getValue("Order");
        if (!TextUtils.isEmpty(order)) {
            cp.groupId = Integer.parseInt(order);
        }
        return cp;
    }


    /**
     * Sizes the pages to the currently visible screen area.
     */
    protected ArrayList<FocusPage> buildCropPages(SparseArray<ArrayList<LObject>> exercisesList) {
        int maxWidth = ScreenUtils.getVisibleWidth(this);
        int maxHeight = ScreenUtils.getVisibleHeight(this);

        return collectCropPages(exercisesList, maxWidth, maxHeight);
    }


    /**
     * SparseArray keys are visited in ascending order, so pages come out by page number and in
     * list order within a page. A null or empty map gives a new empty list, and null or empty
     * lists and null exercises are skipped.
     */
    protected ArrayList<FocusPage> collectCropPages(SparseArray<ArrayList<LObject>> map, int maxWidth, int maxHeight) {
        ArrayList<FocusPage> cropPages = new ArrayList<>();
        if (map == null || map.size() == 0) {
            return cropPages;
        }

        for (int i = 0; i < map.size(); i++) {
            int position = map.keyAt(i);
            ArrayList<LObject> exerciseList = map.get(position);

            if (exerciseList == null || exerciseList.size() <= 0) {
                continue;
            }

            for (LObject exercise : exerciseList) {
                if (null != exercise && matchesPage(exercise, position)) {
                    cropPages.add(createCropPage(position, maxWidth, maxHeight, exercise));
                }
            }
        }
        return cropPages;
    }


    /**
     * If the panel is hidden while the expand button is visible, it slides in first. The snapshot
     * is then loaded and looped, and the flag ends up true even when audioView is null.
     */
    @com.squareup.otto.Subscribe
    public void onAudioPlayRequested(VideoArgs.VideoSession event) {
        if (!audioPanelShown && expandButton.getVisibility() == View.VISIBLE) {
            toggleAudioPanel();
        }
        if (null != audioView) {
            audioView.onAudioLinkClicked(event.toSnapshot());
            audioView.startLooping();
            expandButton.setVisibility(View.VISIBLE);
        }
        audioPanelShown = true;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.doneButton) { // Done
            closeWithResult();
        } else if (id == R.id.audioCloseButton) {  // Close button
            if (audioPanelShown) {
                audioView.onAudioViewClose(new VideoArgs.EmptyHolder());
                audioView.setVisibility(View.GONE);
                this.expandButton.setVisibility(View.GONE);
            }
        } else if (id == R.id.audioExpandButton) {  // Expand button
            toggleAudioPanel();
        }
    }


    /**
     * The audio view starts hidden, and the done, audio close and expand buttons all report to
     * onClick.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        expandButton = findViewById(R.id.audioExpandButton);
        expandButton.setOnClickListener(this);
        expandButton.setSelected(true);

        audioView = findAudioView();
        audioView.setVisibility(View.GONE);
        overlayContainer = (RelativeLayout) findViewById(R.id.overlayContainer);
        findViewById(R.id.audioCloseButton).setOnClickListener(this);
        findViewById(R.id.doneButton).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only when the activity is really finishing, not when it is recreated; it closes the
        // audio and posts its playback speed as a ScaleHolder.
        if (isFinishing() && null != audioView) {
            audioView.onAudioViewClose(new VideoArgs.EmptyHolder());

            EventBus.post(new ViewerConstants.ScaleHolder(audioView.getAudioSpeed()));
        }
    }


    @com.squareup.otto.Subscribe
    public void onFlyinCloseRequested(VideoArgs.VideoEmpty event) {
        if (flyinShown && flyinPanel != null) {
            // flyinShown is cleared even when no panel was removed.
            overlayContainer.removeView(flyinPanel);
        }
        flyinShown = false;
    }


    @com.squareup.otto.Subscribe
    public void onFlyinRequested(VideoArgs.StringArray event) {
        // Clearing the container also drops any video panel before the new AnswerPanel is
        // attached, and 102 is passed along with the event's image values.
        overlayContainer.removeAllViews();

        flyinPanel = new AnswerPanel(this, overlayContainer, R.layout.flyin_panel, R.id.flyinContent);
        flyinPanel.setBackgroundResource(R.drawable.flyin_background);
        flyinPanel.showImages(102, event.values);
        flyinShown = true;
    }


    @com.squareup.otto.Subscribe
    public void onFlyinVideoCloseRequested(VideoArgs.VisibilityFlag event) {
        // The video panel shares flyinShown with the fly-in, so either close event clears it.
        if (flyinShown && videoPanel != null) {
            overlayContainer.removeView(videoPanel);
        }
        flyinShown = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard for the answer field only when the activity is finishing and the
        // field exists in the layout.
        if (isFinishing()) {
            if (null != findViewById(R.id.answerInput)) {
                KeyboardUtils.hideKeyboard(this, findViewById(R.id.answerInput));
            }
        }
    }

    /**
     * Called after the user confirms the reset dialog.
     */
    protected abstract void resetExercise();


    @com.squareup.otto.Subscribe
    public void onQuizAnswering(ViewerLayout.TripleInt sizeHolder) {
        this.quizActive = sizeHolder.flag;
        this.quizAnswerState = sizeHolder.id;
    }


    /**
     * Returns the crop pages around the given page, sized to the visible screen.
     */
    protected abstract ArrayList<FocusPage> getPages(int pageNumber);


    /**
     * Returns the crop pages for the given page and whatever neighbours the subclass includes,
     * sized to maxWidth by maxHeight.
     */
    protected abstract ArrayList<FocusPage> getPagesAround(int pageNumber, int maxWidth, int maxHeight);


    /**
     * Decides whether an exercise object becomes a crop page; collectCropPages calls it for each
     * non-null exercise.
     */
    protected abstract boolean matchesPage(LObject exercise, int pageNumber);


    @com.squareup.otto.Subscribe
    public void onVideoPlayRequested(VideoArgs.VideoState videoHolder) {
        // Replaces any fly-in, and sets flyinShown so a later video close removes this panel.
        overlayContainer.removeAllViews();

        videoPanel = new VideoControlView(this, overlayContainer, R.layout.video_panel, R.id.videoContent);
        videoPanel.setVideo(103, videoHolder.path);
        videoPanel.setSubtitles(videoHolder.frames);
        flyinShown = true;
    }
}
