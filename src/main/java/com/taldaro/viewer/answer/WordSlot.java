/*
 * One word of a crossword. The constructor parses the word's start cell, length, direction, index
 * and hint flag from a question node, and assignCell lets the word claim its grid cells. attach
 * supplies the marker view, the overlay offset and the listener, then fills in hint letters.
 * Clicking any claimed cell opens a QuizOverlay, and every outcome writes text into the cells and
 * notifies the listener. check compares the input case-insensitively and sets the marker image.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.util.MathUtils;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

public class WordSlot implements View.OnClickListener, QuizItemView.OpenListener {

    /**
     * Any direction value other than "V" is treated as across.
     */
    private static final int DIRECTION_VERTICAL = 1;
    private static final int DIRECTION_ACROSS = 2;

    private final Context context;
    private final String answer;
    private final int direction;
    private WordSlotListener listener;
    private ImageView marker;
    /**
     * Vertical position passed to QuizOverlay.show. It is set by attach.
     */
    private float offsetY;
    private int startColumn;
    private int startRow;
    private int length;
    private int index;
    /**
     * Indexed by position along the word and filled by assignCell. Allocated only when length is
     * above 0.
     */
    private TextView[] cells;
    private String input;
    /**
     * A hint slot shows its answer letters as cell hints and is excluded by needsInput.
     */
    private boolean hint;
    private boolean marked;

    public WordSlot(Context context, LObject quizData) {
        this.context = context;
        answer = quizData.getValue("answer");
        direction = "V".equals(quizData.getValue("direction")) ? DIRECTION_VERTICAL : DIRECTION_ACROSS;
        // Values are parsed in order, so a bad value leaves it and every later field at its
        // default. A bad length, for example, gives length 0, index 0, hint false and null cells.
        try {
            startColumn = Integer.parseInt(quizData.getValue("start_column").trim());
            startRow = Integer.parseInt(quizData.getValue("start_row").trim());
            length = Integer.parseInt(quizData.getValue("length").trim());
            index = Integer.parseInt(quizData.getValue("index").trim());
            // True only for "true", ignoring case.
            hint = Boolean.parseBoolean(quizData.getValue("hint").trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (length > 0) {
            cells = new TextView[length];
        }

    }

    private void styleCell(TextView tv) {
        if (tv != null) {
            tv.setPadding(0, 0, 0, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tv.setBackgroundResource(R.drawable.crossword_cell);
            tv.setOnClickListener(this);
        }
    }

    private void notifyListener() {
        if (listener != null) listener.onWordSolved(answer);
    }

    @Override
    public void open() {
        // The overlay opens with the current input. Correct, wrong and revealed outcomes alike
        // write the text with keepLength false and notify the listener.
        QuizOverlay.show(
                context,
                input,
                offsetY,
                new QuizOverlay.AnswerListener() {
                    @Override
                    public void onCorrect(String answer) {
                        setInput(answer, false);
                        notifyListener();
                    }

                    @Override
                    public void onWrong(String userInput) {
                        setInput(userInput, false);
                        notifyListener();
                    }

                    @Override
                    public void onReveal(String revealedAnswer) {
                        setInput(revealedAnswer, false);
                        notifyListener();
                    }
                });
    }

    /**
     * Requires attach to have run, since it draws on the marker.
     */
    public boolean check() {
        boolean correct = isCorrect();
        marker.setImageResource(correct
                ? R.drawable.crossword_mark_correct
                : R.drawable.crossword_mark_wrong);
        marked = true;
        return correct;
    }

    public void reset() {
        // An empty string with keepLength false blanks every cell.
        setInput("", false);
        marker.setImageResource(R.drawable.quiz_empty);
        marked = false;
    }

    public void clearHints() {
        if (hint) {
            for (int i = 0; i < length; i++) {
                cells[i].setHint("");
            }
        }
    }

    /**
     * A vertical slot claims a cell in its column whose row lies between startRow and startRow +
     * length - 1. The position is the offset, so start row 2, length 4 and row 4 give position 2.
     * Across slots do the same with rows and columns swapped.
     */
    public void assignCell(TextView tv, int initialColumn, int screenRow) {
        switch (direction) {
            case DIRECTION_VERTICAL:
                if (startColumn == initialColumn
                        && MathUtils.isIntInRange(startRow, screenRow, startRow + length - 1)) {
                    int position = screenRow - startRow;

                    cells[position] = tv;
                    styleCell(cells[position]);
                }
                break;
            case DIRECTION_ACROSS: //turn Column we hit right to the order we read them
                if (startRow == screenRow
                        && MathUtils.isIntInRange(
                                startColumn, initialColumn, startColumn + length - 1)) {
                    int position = initialColumn - startColumn;
                    cells[position] = tv;
                    styleCell(cells[position]);
                }
                break;
        }
    }

    public String getInput() {
        return input;
    }

    public int getIndex() {
        return index;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getStartRow() {
        return startRow;
    }

    public void attach(ImageView markerView, float top, WordSlotListener listener) {
        marker = markerView;
        offsetY = top;
        this.listener = listener;
        showHintLetters();
    }

    public boolean needsInput() {
        return !TextUtils.isEmpty(answer) && !hint;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isCorrect() {
        // Case-insensitive, so "Cat" matches "CAT". A null or empty input is never correct.
        return !TextUtils.isEmpty(input) && input.equalsIgnoreCase(answer);
    }

    @Override
    public void onClick(View v) {
        open();
        // All of the word's cells stay highlighted while the overlay is open, until setInput
        // clears them. Any earlier mark is removed.
        for (TextView cell : cells) {
            cell.setSelected(true);
        }
        if (marker != null) {
            marker.setImageResource(R.drawable.quiz_empty);
            marked = false;
        }
    }

    /**
     * Writes one character per cell, ignoring characters past length. With length 5, "CAT" and
     * keepLength false, cells 3 and 4 are emptied. With keepLength true they keep their text.
     * Every cell loses its highlight.
     */
    public void setInput(final String answer, boolean keepLength) {
        input = answer;
        for (int i = 0; i < length; i++) {
            if (i < answer.length()) {
                cells[i].setText(String.valueOf(answer.charAt(i)));
            } else if (!keepLength) {
                cells[i].setText("");
            }
            cells[i].setSelected(false);
        }
    }

    public void showHintLetters() {
        if (hint) {
            for (int i = 0; i < length; i++) {
                // Each cell's hint is the answer letter at the same position.
                cells[i].setHint(String.valueOf(answer.charAt(i)));
            }
        }
    }

    public interface WordSlotListener {
        void onWordSolved(String answer);
    }
}
