/*
 * Keeps one answer-input view inside the activity's quiz input container and tracks whether it is
 * on screen, through static state shared by every caller. show first submits any answer still
 * pending in a visible input, inflates the input only when the container lacks one, and then sets
 * its baseline, stored answer and listener. hide dismisses the input and removes it, while
 * markHidden only resets the flag. The context passed in must be an Activity, since every
 * container lookup casts it.
 */
package com.taldaro.viewer.quiz.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldaro.viewer.res.R;

/** Overlay that hosts a {@link QuizInput}. */
public class QuizOverlay {

    /** Listener receiving answer events from the overlay's input. */
    public interface AnswerListener {
        void onCorrect(String item);
        void onWrong(String item);
        void onReveal(String item);
    }

    private static QuizInput quizInput;
    private static boolean shown;

    private static void addQuizInput(Context context) {
        FrameLayout layout = ((Activity) context).findViewById(R.id.quiz_input_container);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with a null root means the layout's own root layout parameters are ignored,
        // and addView gives the view the container's defaults.
        quizInput = (QuizInput) inflater.inflate(R.layout.quiz_input, null);
        layout.addView(quizInput);
    }

    protected static ViewGroup getContainer(Context context) {
        return ((Activity) context).findViewById(R.id.quiz_input_container);
    }

    /** Dismisses any current overlay and clears the host container. */
    public static void hide(Context context) {
        ViewGroup container = getContainer(context);
        QuizInput input = container.findViewById(R.id.quiz_input);
        if (input != null) {
            input.dismiss();
        }

        container.removeAllViews();
        shown = false;
    }

    /**
     * Resets the flag without touching the views, so a later show skips submitAnswer and reuses
     * the input that is still in the container.
     */
    public static void markHidden() {
        shown = false;
    }

    public static boolean isShown() {
        return shown;
    }

    private static void ensureQuizInput(Context context) {
        if (shown && quizInput != null) {
            quizInput.submitAnswer();
        }

        if (getContainer(context).findViewById(R.id.quiz_input) == null) {
            addQuizInput(context);
        }
    }

    /** Shows the overlay input with the given stored {@code answer} and Y baseline. */
    public static void show(Context context, String answer, float y, AnswerListener listener) {
        ensureQuizInput(context);
        quizInput.setQuizY(y);
        quizInput.setAnswer(answer);
        quizInput.setOnAnswerListener(listener);
        shown = true;
    }
}
