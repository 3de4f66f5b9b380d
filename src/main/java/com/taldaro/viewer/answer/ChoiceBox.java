/*
 * A single answer choice drawn as a checkbox. bind reads its expected answer and position from
 * quiz data, moves the box into place, and then picks a background by style code. isCorrect
 * compares the expected answer with the current checked state. applyStyle runs after setPosition
 * because the default style's choice depends on isSmall, which reads the current layout params.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

public class ChoiceBox extends CheckBox {

    /**
     * Style codes 100 to 105 each select one background in applyStyle. Any other code leaves the
     * background unchanged and only swaps the button drawable.
     */
    public static final int STYLE_DEFAULT = 100;
    public static final int STYLE_ALT1 = 101;
    public static final int STYLE_ALT2 = 102;
    public static final int STYLE_ALT3 = 103;
    public static final int STYLE_ALT4 = 104;
    public static final int STYLE_ALT5 = 105;

    /**
     * Compared with layout-param width and height. If either side is at or below 26, the box
     * counts as small, so a 40 by 20 box is small.
     */
    private static final int SMALL_SIZE = 26;
    private boolean answer = false;
    private int index = 0;
    private int style;

    public ChoiceBox(Context context, int style) {
        super(context);
        // The framework does not save or restore this view's checked state.
        setSaveEnabled(false);
        this.style = style;
    }

    private void applyStyle() {
        // Every style, including an unknown code, replaces the standard button drawable with
        // quiz_empty.
        setButtonDrawable(R.drawable.quiz_empty);

        switch (style) {
            case STYLE_DEFAULT:
                setBackgroundResource(isSmall()
                        ? R.drawable.choice_bg_default_small
                        : R.drawable.choice_bg_default);
                break;
            case STYLE_ALT1:
                setBackgroundResource(R.drawable.choice_bg_style1);
                break;
            case STYLE_ALT2:
                setBackgroundResource(R.drawable.choice_bg_style2);
                break;
            case STYLE_ALT3:
                setBackgroundResource(R.drawable.choice_bg_style3);
                break;
            case STYLE_ALT4:
                setBackgroundResource(R.drawable.choice_bg_style4);
                break;
            case STYLE_ALT5:
                setBackgroundResource(R.drawable.choice_bg_style5);
                break;
        }
    }

    private void setAnswer(boolean answer) {
        this.answer = answer;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    private void setPosition(ItemRect rect) {
        if (rect.isValid()) rect.applyTo(this);
    }

    public boolean isCorrect() {
        // True when the checked state matches the expected answer. An unchecked box whose expected
        // answer is false also counts as correct.
        return this.answer == isChecked();
    }

    public boolean isSmall() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        return params.width <= SMALL_SIZE || params.height <= SMALL_SIZE;
    }

    public void bind(LObject quizData, ItemRect rect) {
        try {
            // If Index is not a number, the exception also skips setAnswer, which leaves index 0
            // and answer false. Positioning and styling still run after the catch.
            int index = Integer.parseInt(quizData.getValue("Index"));
            setIndex(index);
            // Only the exact lowercase "true" sets the answer. "True" and a missing value both
            // give false.
            setAnswer("true".equals(quizData.getValue("Answer")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        setPosition(rect);
        applyStyle();
    }

    public boolean getAnswer() {
        return answer;
    }

    public int getIndex() {
        return index;
    }
}
