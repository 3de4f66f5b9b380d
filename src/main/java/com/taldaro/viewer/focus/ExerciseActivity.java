/*
 * Shows and grades one exercise, named by the "exerciseUID" extra, on top of AbsCropActivity. It
 * gathers the matching crop pages of the start page and its two neighbours, hands them to a
 * FocusPagerAdapter shown by CropSlider, and reads the saved exercise state from GradebookDao.
 * Check, submit and reset go through QuizHelper and then updateButtons, which maps state 0, 1 or 3
 * to the check, submit and clear buttons and records answerState. Bus events keep answerPages and
 * the buttons in step with answer edits, drawing, page changes and page loads. While drawing, the
 * pen is attached to the current page and paging is locked.
 */
package com.taldaro.viewer.focus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.taldaro.database.GradebookDao;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.answer.controls.QuizHelper;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.event.Gestures;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerEvent;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.BookPenDrawer;
import com.taldaro.viewer.view.PenDrawerView;

import java.util.ArrayList;
import java.util.List;

import lib.xmlparser.LObject;

public class ExerciseActivity extends AbsCropActivity implements View.OnClickListener {
    /**
     * Saves the state of each exercise; it is read on create and on each page-ready event and
     * written when answers change.
     */
    private GradebookDao progressStore;
    private String exerciseUid;
    /**
     * From the "page" extra, default 0; it is reused on configuration change to rebuild the same
     * set of pages.
     */
    private int startPage;
    private Button answerButton;
    private ImageButton clearButton;

    private CropSlider cropSlider;
    private FocusPagerAdapter pagesAdapter;
    @ViewerEvent.EventType
    private int answerState;

    /**
     * Quiz views collected from the adapter. They stay null until the first onPageReady, so the
     * updateButtons call in onCreate returns early.
     */
    private ArrayList<QuizItemView> answerPages;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private ImageButton submitButton;
    private PenDrawerView penDrawer;

    /**
     * The arrows appear only with more than one page, each enabled by whether a page exists in its
     * direction.
     */
    private void updateNavButtons() {
        this.prevPageButton = (ImageButton) findViewById(R.id.prevPageButton);
        this.nextPageButton = (ImageButton) findViewById(R.id.nextPageButton);

        if (this.pagesAdapter.getCount() > 1) {
            this.prevPageButton.setOnClickListener(this);
            this.prevPageButton.setVisibility(View.VISIBLE);
            this.prevPageButton.setEnabled(this.cropSlider.hasPreviousPage());
            this.nextPageButton.setOnClickListener(this);
            this.nextPageButton.setVisibility(View.VISIBLE);
            this.nextPageButton.setEnabled(this.cropSlider.hasNextPage());
        } else {
            this.prevPageButton.setVisibility(View.GONE);
            this.nextPageButton.setVisibility(View.GONE);
        }
    }


    /**
     * State 0 enables check only when every answer is valid, and clear when anything is answerable
     * or drawn. State 1 enables submit either way and disables check once all answers are correct.
     * State 3 disables check and every quiz item, and leaves submit enabled only while some item
     * is unanswered. Any other value changes no button but is still recorded.
     */
    private void updateButtons(@ViewerEvent.EventType int state) {
        if (this.answerPages == null || this.answerButton == null || this.submitButton == null) {
            return;
        }

        switch (state) {
            case 0:
                this.answerButton.setText(R.string.checkAnswers);
                this.answerButton.setEnabled(QuizHelper.allAnswersValid(this.answerPages));

                this.submitButton.setEnabled(this.progressStore.isSubmitted(this.exerciseUid));
                this.clearButton.setEnabled(QuizHelper.hasAnyAnswerable(this.answerPages) || hasAnswer());
                break;

            case 1:
                if (QuizHelper.allAnswersCorrect(this.answerPages)) {
                    this.answerButton.setText(R.string.answersCorrect);
                    this.answerButton.setEnabled(false);
                    this.submitButton.setEnabled(true);
                } else {
                    this.answerButton.setText(R.string.checkAnswers);
                    this.answerButton.setEnabled(QuizHelper.allAnswersValid(this.answerPages));
                    this.submitButton.setEnabled(true);
                }
                this.clearButton.setEnabled(true);
                break;

            case 3:
                this.answerButton.setText(R.string.answersSubmitted);
                this.answerButton.setEnabled(false);
                this.submitButton.setEnabled(!QuizHelper.allAnswered(this.answerPages));

                if (this.answerPages != null && this.answerPages.size() > 0) {
                    for (QuizItemView quizItem : this.answerPages) {
                        quizItem.disable();
                    }
                }

                this.clearButton.setEnabled(true);
                break;
        }
        this.answerState = state;
    }

    @Override
    protected void resetExercise() {
        // Pen drawings are discarded before the answers are reset, and the buttons then return to
        // state 0.
        this.pagesAdapter.trashPens();

        QuizHelper.resetExercise(this.exerciseUid, this.progressStore, this.answerPages);
        updateButtons(0);
    }


    @Override
    protected ArrayList<FocusPage> getPages(int index) {
        int maxWidth = ScreenUtils.getVisibleWidth(this);
        int maxHeight = ScreenUtils.getVisibleHeight(this);
        return getPagesAround(index, maxWidth, maxHeight);
    }


    @Override
    protected ArrayList<FocusPage> getPagesAround(final int page, int maxWidth, int maxHeight) {
        // For page 5 the keys are 4, 5 and 6, appended in ascending order, and each key becomes
        // the pageNumber given to createCropPage.
        SparseArray<ArrayList<LObject>> exerciseMap = new SparseArray<ArrayList<LObject>>() {
            {
                append(page - 1, BookPageIndex.getExercises(page - 1));
                append(page, BookPageIndex.getExercises(page));
                append(page + 1, BookPageIndex.getExercises(page + 1));
            }
        };
        return collectCropPages(exerciseMap, maxWidth, maxHeight);
    }


    /**
     * pageNumber is ignored; only a UniqueID equal to exerciseUid matches, and a null on either
     * side gives false.
     */
    @Override
    protected boolean matchesPage(LObject exercise, int pageNumber) {
        String exerciseID = exercise.getValue("UniqueID");
        return exerciseID != null && exerciseID.equals(this.exerciseUid);
    }

    /**
     * Detaches the pen from the current item and allows swiping again.
     */
    protected void stopDrawing(PenDrawerView pen) {
        this.pagesAdapter.detachPenDrawer(pen, this.cropSlider.getCurrentItem());
        this.cropSlider.setPagingEnabled(true);
    }

    @com.squareup.otto.Subscribe
    public void onAnswerChanged(ViewerLayout.TextHolder event) {
        if (this.answerPages == null || this.answerButton == null) {
            return;
        }

        // Ignore changes once answers are submitted
        if (3 == this.progressStore.getExerciseState(this.exerciseUid)) {
            return;
        }

        this.answerButton.setText(R.string.checkAnswers);
        this.answerButton.setEnabled(QuizHelper.allAnswersValid(this.answerPages));
        this.clearButton.setEnabled(QuizHelper.hasAnyAnswerable(this.answerPages) || hasAnswer());

        // Any edit stores state 0 again, so a later check has to run anew; the submit button is
        // left as it was.
        this.progressStore.setExerciseState(this.exerciseUid, 0);
        this.answerState = 0;
    }


    @Override
    @com.squareup.otto.Subscribe
    public void onAudioPlayRequested(VideoArgs.VideoSession event) {
        super.onAudioPlayRequested(event);
    }

    @com.squareup.otto.Subscribe
    public void onCanvasCleared(Gestures.TapGesture event) {
        // Recollected into a local only, and clear stays enabled only if something is still
        // answerable, since the drawing was just cleared.
        ArrayList<QuizItemView> answers = this.pagesAdapter.collectQuizLinks();
        this.clearButton.setEnabled(QuizHelper.hasAnyAnswerable(answers));
    }


    @com.squareup.otto.Subscribe
    public void onCanvasLineDrawn(Gestures.PanGesture event) {
        this.clearButton.setEnabled(true);
    }


    @Override
    public void onClick(View view) {
        // The base class handles done and the audio buttons first; the ids are distinct, so at
        // most one branch runs.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.checkButton) {  // Check Button
            checkAnswers();
        } else if (id == R.id.submitButton) {  // Submit button
            submitAnswers();
        } else if (id == R.id.clearButton) { // Clear button
            showExitDialog();
        } else if (id == R.id.prevPageButton) {
            this.cropSlider.goToPreviousPage();
        } else if (id == R.id.nextPageButton) {
            this.cropSlider.goToNextPage();
        } else if (id == R.id.drawButton) { // Draw button
            // Selected means drawing is on; the selection flips after the pen is attached or
            // detached.
            if (view.isSelected()) {
                stopDrawing(this.penDrawer);
            } else {
                startDrawing(this.penDrawer);
            }
            view.setSelected(!view.isSelected());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new dp screen sizes are converted to pixels, because the visible size may not yet
        // reflect the new configuration.
        int maxWidth = ScreenUtils.dpToPxByDensityDpi(this, newConfig.screenWidthDp);
        int maxHeight = ScreenUtils.dpToPxByDensityDpi(this, newConfig.screenHeightDp);
        // Pages are rebuilt around startPage, not the page now shown, and the quiz views are then
        // recollected from them.
        this.pagesAdapter.updatePages(getPagesAround(this.startPage, maxWidth, maxHeight));
        this.answerPages = this.pagesAdapter.collectQuizLinks();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must exist before super.onCreate, which looks up the audio and button
        // views.
        super.setContentView(R.layout.activity_exercise);
        super.onCreate(savedInstanceState);

        Intent starter = getIntent();
        this.exerciseUid = starter.getStringExtra("exerciseUID");
        this.startPage = starter.getIntExtra("page", 0);

        this.progressStore = GradebookDao.getInstance(this);

        this.answerButton = (Button) findViewById(R.id.checkButton);
        this.answerButton.setOnClickListener(this);

        this.submitButton = (ImageButton) findViewById(R.id.submitButton);
        this.submitButton.setOnClickListener(this);

        this.clearButton = (ImageButton) findViewById(R.id.clearButton);
        this.clearButton.setOnClickListener(this);

        findViewById(R.id.drawButton).setOnClickListener(this);
        this.penDrawer = new BookPenDrawer(this, null);

        this.pagesAdapter = new FocusPagerAdapter(this, getPages(this.startPage));
        this.cropSlider = (CropSlider) findViewById(R.id.cropSlider);
        this.cropSlider.setPageAdapter(this.pagesAdapter);

        // The "order" extra is matched against the groupId that createCropPage takes from each
        // exercise's Order.
        this.cropSlider.setCurrentItem(this.pagesAdapter.indexOfGroup(starter.getIntExtra("order", 0)));
        updateNavButtons();

        updateButtons(this.progressStore.getExerciseState(this.exerciseUid));
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        // Runs first, so the base class has already closed the audio.
        super.onDestroy();
        // A drawing still open is kept for its page, as when draw is turned off.
        if (findViewById(R.id.drawButton).isSelected()) {
            stopDrawing(this.penDrawer);
        }
        if (isFinishing()) {
            // Reports the shown page number and all the adapter's page numbers only when the
            // activity is really finishing.
            EventBus.post(new ViewerLayout.IntArrayHolder(this.cropSlider.getCurrentPage(), this.pagesAdapter.pageNumbers()));
        }
        EventBus.unregister(this);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onFlyinCloseRequested(VideoArgs.VideoEmpty event) {
        super.onFlyinCloseRequested(event);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onFlyinRequested(VideoArgs.StringArray event) {
        super.onFlyinRequested(event);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onFlyinVideoCloseRequested(VideoArgs.VisibilityFlag pageHolder) {
        super.onFlyinVideoCloseRequested(pageHolder);
    }


    @com.squareup.otto.Subscribe
    public void onPageChanged(ViewerState.PageCount event) {
        // Driven by the PageCount event that CropSlider posts on page selection.
        this.prevPageButton.setEnabled(this.cropSlider.hasPreviousPage());
        this.nextPageButton.setEnabled(this.cropSlider.hasNextPage());
    }


    @com.squareup.otto.Subscribe
    public void onPageReady(ViewerState.ZoomLevel event) {
        // Page views are ready here, so the quiz views are collected and the saved state is
        // applied to the buttons for the first time.
        this.answerPages = this.pagesAdapter.collectQuizLinks();
        updateButtons(this.progressStore.getExerciseState(this.exerciseUid));
    }


    @Override
    @com.squareup.otto.Subscribe
    public void onQuizAnswering(ViewerLayout.TripleInt sizeHolder) {
        super.onQuizAnswering(sizeHolder);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onVideoPlayRequested(VideoArgs.VideoState videoHolder) {
        super.onVideoPlayRequested(videoHolder);
    }

    @ViewerEvent.EventType
    public int getAnswerState() {
        return this.answerState;
    }

    protected List<QuizItemView> getAnswerPages() {
        return this.answerPages;
    }

    /**
     * A pen drawing on any page counts as an answer for enabling clear.
     */
    protected boolean hasAnswer() {
        return this.pagesAdapter.hasPenDrawing();
    }

    protected void submitAnswers() {
        // Shows the solution and moves to state 3, which locks the quiz items; any open quiz
        // overlay is then hidden.
        QuizHelper.showExerciseSolution(this.exerciseUid, this.progressStore, this.answerPages);
        updateButtons(3);

        if (QuizOverlay.isShown()) {
            QuizOverlay.hide(this);
        }
    }

    protected void startDrawing(PenDrawerView pen) {
        this.pagesAdapter.attachPenDrawer(pen, this.cropSlider.getCurrentItem());
        // Paging is disabled so that swipes draw instead of turning the page.
        this.cropSlider.setPagingEnabled(false);
    }

    protected void checkAnswers() {
        // Sends the answers through QuizHelper and moves to state 1, whose labels then depend on
        // whether every answer is correct.
        QuizHelper.submitExercise(this.exerciseUid, this.progressStore, this.answerPages);
        updateButtons(1);
    }
}
