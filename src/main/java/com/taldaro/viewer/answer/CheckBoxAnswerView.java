/*
 * Presents one quiz answer as a full-size check box whose checked state is the answer, stored as
 * the string "true" or "false". Each toggle saves that string and posts a TextHolder event
 * carrying this view, so listeners such as the control bar can refresh their buttons. loadAnswers
 * reads the expected state from quiz data, and isAnswerCorrect compares that state with the box.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.res.R;

@SuppressLint("ViewConstructor")
public class CheckBoxAnswerView extends QuizItemView implements CompoundButton.OnCheckedChangeListener {
    public static final String RECT_TAG = "Rect";

    private final CheckBox checkBox;

    /**
     * Stays false until loadAnswers sets it, so before that an unchecked box counts as a correct
     * answer.
     */
    private boolean expectedChecked;

    public CheckBoxAnswerView(Context context, int page) {
        super(context, page);

        checkBox = new CheckBox(context);
        checkBox.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        checkBox.setBackgroundResource(R.drawable.quiz_checkbox_background);
        checkBox.setButtonDrawable(R.drawable.quiz_check);
        // The listener is attached in the constructor, so a setStoredAnswer call that changes the
        // state also runs onCheckedChanged, which saves the answer again and posts an event.
        checkBox.setOnCheckedChangeListener(this);

        addView(checkBox);
    }

    /**
     * Size changes are ignored because the check box already matches its parent in both
     * directions.
     */
    @Override
    public void applySize(int touchSize, int width, int height) {
        /* do nothing.*/
    }

    @Override
    public void disable() {
        if (null != checkBox) {
            checkBox.setEnabled(false);
        }
    }

    @Override
    public void enable() {
        if (null != checkBox) {
            checkBox.setEnabled(true);
        }
    }

    @Override
    public boolean isAnswered() {
        return hasQuizData() && isCorrect();
    }

    @Override
    public boolean isAnswerCorrect() {
        return expectedChecked == checkBox.isChecked();
    }

    @Override
    public void select() {
    }

    @Override
    public void deselect(boolean selectedPageVisible) {
    }

    @Override
    public void unselect() {
    }

    @Override
    public boolean isInside(RectF rect) {
        return rect.contains(getX(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    @Override
    public void setStoredAnswer(String answer) {
        if (null != checkBox) {
            checkBox.setChecked("true".equals(answer));
        }
    }

    @Override
    public void loadAnswers() {
        if (isAnswered()) {
            // Only the exact string "true" means the box should be checked; any other or absent
            // value gives false.
            expectedChecked = "true".equals(getQuizData().getValue("Answer"));
        }
    }

    @Override
    public String getAnswer() {
        // A null box reads as "false" rather than failing.
        return checkBox != null && checkBox.isChecked() ? "true" : "false";
    }

    @Override
    public boolean hasAnswer() {
        return true;
    }

    @Override
    public boolean canCheck() {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        saveAnswer(checked ? "true" : "false");
        EventBus.post(new ViewerLayout.TextHolder(CheckBoxAnswerView.this));
    }

}
