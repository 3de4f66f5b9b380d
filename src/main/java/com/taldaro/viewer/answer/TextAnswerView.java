/*
 * Shows a typed text answer inside a tappable item. A click opens a QuizOverlay input anchored
 * below the item, and the overlay's callbacks feed the entered text back through submitAnswer. A
 * new, non-null answer is shown in the text view, saved or cleared depending on whether it is
 * empty, and announced with a TextHolder event so other views can refresh. select and unselect
 * toggle a lock under which clicks do nothing, and the item never reports itself as answered,
 * correct or checkable.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

@SuppressLint("ViewConstructor")
public class TextAnswerView extends QuizItemView implements View.OnClickListener, QuizItemView.OpenListener {
    public static final String TAG = "woq";

    private final TextView textView;
    private final Context ownerContext;

    private String answer;
    /**
     * Set by select and cleared by unselect; while true, onClick neither removes the item nor
     * opens the overlay.
     */
    private boolean locked = false;

    public TextAnswerView(Context context, int page, int wrapWidth, int wrapHeight) {
        super(context, page);

        textView = (TextView) QuizViewUtils.createTextView(context, TAG, wrapWidth, wrapHeight);

        ownerContext = context;

        addView(textView);

        setOnClickListener(this);

        setBackgroundResource(QuizViewUtils.getQuizIconId());
    }

    /**
     * Comparing with the current answer keeps repeated overlay callbacks with the same text from
     * saving and posting again; null is never treated as new.
     */
    private boolean isNewAnswer(String answer) {
        return answer != null && !answer.equals(getAnswer());
    }

    private void submitAnswer(String answer) {
        if (isNewAnswer(answer)) {
            submit(answer);
            EventBus.post(new ViewerLayout.TextHolder(TextAnswerView.this));
        }
    }

    @Override
    public void applySize(int touchSize, int width, int height) {
        // Text is rescaled only when touchSize is exactly 1; any other value keeps the current
        // text size.
        if (1 == touchSize) {
            int scaledTextSize = QuizViewUtils.scaledTextSize(getContext(), height, 25);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledTextSize);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // An empty string rather than null, so hasAnswer reports false after a reset.
        answer = "";
        textView.setText("");
    }

    @Override
    public void disable() {
        setEnabled(false);
    }

    @Override
    public void enable() {
        setEnabled(true);
    }

    @Override
    public boolean isAnswered() {
        return false;
    }

    @Override
    public boolean hasAnswer() {
        return !TextUtils.isEmpty(getAnswer());
    }

    @Override
    public boolean isAnswerCorrect() {
        return false;
    }

    @Override
    public boolean canCheck() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (!locked) {
            // A click from a view with the quiz_remove id removes the item; any other click opens
            // the input overlay.
            if (view.getId() == R.id.quiz_remove) {
                removeFromLayer();

            } else {
                open();
            }
        }
    }

    @Override
    public void submit(String answer) {
        this.answer = answer;
        textView.setText(answer);

        // A null or empty answer clears the stored data instead of saving an empty string.
        if (null != this.answer && !this.answer.equals("")) {
            saveAnswer(this.answer);
        } else {
            clearStoredAnswer();
        }

        getCheckView().setImageResource(R.drawable.quiz_check);
    }

    @Override
    public String getAnswer() {
        return answer;
    }

    @Override
    public boolean isInside(RectF rect) {
        return rect.contains(getX(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    /**
     * Restores a stored answer into the view without saving it again or posting an event, unlike
     * submit.
     */
    @Override
    public void setStoredAnswer(String answer) {
        this.answer = answer;
        textView.setText(answer);
    }

    @Override
    public void select() {
        locked = true;
    }

    @Override
    public void deselect(boolean selectedPageVisible) {
    }

    @Override
    public void unselect() {
        locked = false;
    }

    @Override
    public void open() {
        // The overlay is placed at the item's bottom edge; correct and reveal results clear the
        // activated state set below, while a wrong answer leaves the item activated.
        QuizOverlay.show(ownerContext, answer, getY() + getHeight(), new QuizOverlay.AnswerListener() {
            @Override
            public void onCorrect(String answer) {
                submitAnswer(answer);
                setActivated(false);
            }

            @Override
            public void onWrong(String answer) {
                submitAnswer(answer);
            }

            @Override
            public void onReveal(String answer) {
                submitAnswer(answer);
                setActivated(false);
            }
        });

        getCheckView().setImageResource(R.drawable.quiz_check);
        setActivated(true);
    }

    @Override
    public void loadAnswers() {
    }
}
