/*
 * Drives the submit, show-answer, reset and previous/next buttons for one exercise that may span
 * several markers. bind must run after inflation: it records the exercise id and order, gathers
 * the quiz items under all markers, sets navigation and applies the exercise state stored in
 * GradebookDao. While attached, the bar listens on the EventBus for TextHolder events from its own
 * items and returns to state 0 when one changes. Button clicks submit, reveal or reset through
 * QuizHelper and then redraw the buttons for the new state, and detaching re-enables every item
 * and hides the overlay.
 */
package com.taldaro.viewer.answer.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.squareup.otto.Subscribe;

import com.taldaro.database.GradebookDao;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.event.ViewerEvent;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.res.R;

import java.util.List;

public class QuizControlBar extends LinearLayout implements View.OnClickListener {
    private AppCompatButton primaryButton;
    private AppCompatImageButton secondaryButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton retryButton;

    private String exerciseId;
    private List<ExerciseMarker> questions;
    private int order;
    private List<QuizItemView> quizItems;

    private GradebookDao progressStore;

    public QuizControlBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Obtained at inflation; bind and the event handler read the store, so they rely on this
        // having run.
        progressStore = GradebookDao.getInstance(getContext());

        primaryButton = findViewById(R.id.quiz_submit);
        secondaryButton = findViewById(R.id.quiz_show_answer);
        // nextButton holds the quiz_reset view and retryButton the quiz_next view; setButtonState
        // and onAnswerChanged enable reset through nextButton, and updateNavButtons controls
        // forward navigation through retryButton.
        nextButton = findViewById(R.id.quiz_reset);
        prevButton = findViewById(R.id.quiz_previous);
        retryButton = findViewById(R.id.quiz_next);

        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window, so answer events are handled only while the bar is
        // attached.
        EventBus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Items disabled by the answers-shown state are enabled again when the bar leaves the
        // window.
        if (null != quizItems && quizItems.size() > 0) {
            for (QuizItemView item : quizItems) {
                item.enable();
            }
        }

        QuizOverlay.hide(getContext());
        EventBus.unregister(this);
    }

    public void bind(ExerciseMarker marker, List<ExerciseMarker> markers) {
        exerciseId = marker.getExerciseId();
        order = marker.getOrder();
        // Items are gathered from every marker of the exercise, not only the bound one, so submit,
        // reveal and reset act on the whole exercise.
        quizItems = QuizHelper.collectItems(markers);
        questions = markers;

        updateNavButtons(marker, markers);

        setButtonState(progressStore.getExerciseState(exerciseId));
    }

    @Subscribe
    public void onAnswerChanged(ViewerLayout.TextHolder marker) {
        // Ignored once answers are shown (state 3) and for events from items outside this
        // exercise; otherwise any edit reopens the exercise by storing state 0, with submit
        // enabled only when allAnswersValid passes.
        if (null != quizItems
                && null != primaryButton
                && 3 != progressStore.getExerciseState(exerciseId)
                && QuizHelper.containsItem(quizItems, marker.text)) {

            primaryButton.setText(R.string.quiz_submit);
            primaryButton.setEnabled(QuizHelper.allAnswersValid(quizItems));
            nextButton.setEnabled(QuizHelper.hasAnyAnswerable(quizItems));

            progressStore.setExerciseState(exerciseId, 0);
        }
    }

    private void updateNavButtons(ExerciseMarker marker, List<ExerciseMarker> markers) {
        if (null != prevButton && null != retryButton) {
            // With a single marker both navigation buttons are hidden; with more, each is enabled
            // only if a marker with a lower or higher order exists.
            prevButton.setVisibility(markers.size() > 1 ? View.VISIBLE : View.GONE);
            prevButton.setEnabled(QuizHelper.hasEarlierExercise(marker, markers));

            retryButton.setVisibility(markers.size() > 1 ? View.VISIBLE : View.GONE);
            retryButton.setEnabled(QuizHelper.hasLaterExercise(marker, markers));
        }
    }

    // States: 0 opened, 1 submitted, 3 answers shown; any other state leaves the buttons as they are.
    private void setButtonState(int state) {
        if (null == quizItems || null == primaryButton || null == secondaryButton) {
            return;
        }

        switch (state) {
            // After submitting, the button reads submitted only when allAnswered finds no item
            // left unchecked or unanswered; otherwise submit stays offered, and show answer is
            // enabled in both branches.
            case 1:
                if (QuizHelper.allAnswered(quizItems)) {
                    primaryButton.setText(R.string.quiz_submitted);
                    primaryButton.setEnabled(false);
                    secondaryButton.setEnabled(true);

                } else {
                    primaryButton.setText(R.string.quiz_submit);
                    primaryButton.setEnabled(QuizHelper.allAnswersValid(quizItems));
                    secondaryButton.setEnabled(true);
                }

                nextButton.setEnabled(true);
                break;

            case 3:
                primaryButton.setText(R.string.quiz_answer_shown);
                primaryButton.setEnabled(false);
                // Show answer stays enabled only while some item for which isCorrect holds still
                // reports a wrong answer.
                secondaryButton.setEnabled(!QuizHelper.allAnswersCorrect(quizItems));

                if (null != quizItems && quizItems.size() > 0) {
                    for (QuizItemView item : quizItems) {
                        item.disable();
                    }
                }

                nextButton.setEnabled(true);
                break;

            case 0:
                primaryButton.setText(R.string.quiz_submit);
                primaryButton.setEnabled(QuizHelper.allAnswersValid(quizItems));
                // After a reset, show answer is offered only if the store still records a
                // submission for this exercise.
                secondaryButton.setEnabled(progressStore.isSubmitted(exerciseId));
                nextButton.setEnabled(QuizHelper.hasAnyAnswerable(quizItems));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.quiz_submit) {
            submitQuiz();

        } else if (id == R.id.quiz_show_answer) {
            showSolution();

        } else if (id == R.id.quiz_reset) {
            showConfirmDialog();

        } else if (id == R.id.quiz_previous) {
            // updateNavButtons disables this button when no earlier marker exists, so the
            // Integer.MIN_VALUE that previousOrder returns in that case is not posted from the
            // bound marker.
            EventBus.post(new ViewerEvent.Annotation(exerciseId, QuizHelper.previousOrder(order, questions)));

        } else if (id == R.id.quiz_next) {
            EventBus.post(new ViewerEvent.Annotation(exerciseId, QuizHelper.nextOrder(order, questions)));
        }
    }

    private void submitQuiz() {
        // The store update and scoring happen before the buttons are redrawn for state 1.
        QuizHelper.submitExercise(exerciseId, progressStore, quizItems);
        setButtonState(1);
    }

    private void showSolution() {
        QuizHelper.showExerciseSolution(exerciseId, progressStore, quizItems);
        setButtonState(3);
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.quiz_reset_title);
        builder.setMessage(R.string.quiz_reset_message)
                .setCancelable(true);

        // The reset runs only on confirmation; cancel just closes the dialog.
        builder.setPositiveButton(R.string.quiz_reset_confirm, (dialog, option) -> {
            onConfirmClicked(dialog, option);
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        }).show();
    }

    private void onConfirmClicked(DialogInterface dialog, int option) {
        checkAnswers();
        dialog.dismiss();
    }

    private void checkAnswers() {
        // Clears every item, stores state 0 and redraws the buttons as for a freshly opened
        // exercise.
        QuizHelper.resetExercise(exerciseId, progressStore, quizItems);
        setButtonState(0);
    }

}
