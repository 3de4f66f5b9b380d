/*
 * A multiple-choice quiz item shown as a summary text view. A click opens a popup with one
 * checkbox per "custom" child of the quiz data, and each toggle updates the selected array.
 * Closing the popup through removeFromLayer saves the chosen indices, rewrites the summary with
 * the chosen option texts, and posts layout events. When exactly one option is marked correct,
 * checking any box keeps only that choice and closes the popup. After a check, select flags a
 * wrong answer, and deselect then replaces the selection with the answer key.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerLayout.AnswerRevealed;
import com.taldaro.viewer.event.ViewerLayout.LayoutEmpty;
import com.taldaro.viewer.event.ViewerLayout.TextHolder;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class McqView extends QuizItemView
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        QuizItemView.OpenListener {

    public static final String TYPE_MCQ = "mcq";
    private final TextView answerView;
    private final Context context;
    /**
     * selected, answerKey and options are parallel arrays of length optionCount. They are
     * allocated in bindQuiz only when "custom" children exist.
     */
    private boolean[] selected;
    private boolean[] answerKey;
    private String[] options;
    private int optionCount;
    /**
     * Set by loadAnswers when exactly one option is marked "Y".
     */
    private boolean singleAnswer = false;
    private boolean compactMode = false;
    /**
     * Set by select and cleared by unselect. onClick uses it to choose between deselect and open.
     */
    private boolean expanded = false;

    public McqView(Context context, int quizIndex, int width, int height) {
        super(context, quizIndex);
        this.context = context;
        // In compact mode each option checkbox shows its text without a button drawable.
        compactMode = context.getResources().getBoolean(R.bool.quiz_compact_checkbox);
        answerView = (TextView) QuizViewUtils.createTextView(context, TYPE_MCQ, width, height);
        addView(answerView);
        setOnClickListener(this);
        setBackgroundResource(QuizViewUtils.getQuizIconId());
    }

    private void addOptions(LinearLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        CheckBox checkBox;
        for (int i = 0; i < optionCount; i++) {
            checkBox = (CheckBox)inflater.inflate(R.layout.quiz_mcq_option, layout, false);
            // The tag carries the option's position, which onCheckedChanged reads back as the
            // array index.
            checkBox.setTag(i);
            checkBox.setText(options[i]);
            checkBox.setOnCheckedChangeListener(this);
            // The listener is attached first, so restoring a checked box fires onCheckedChanged
            // with the same value.
            checkBox.setChecked(selected[i]);
            if (compactMode) {
                checkBox.setButtonDrawable(R.drawable.quiz_empty);
            }
            layout.addView(checkBox);
        }
    }

    private void onConfirmClick(View v) {
        removeFromLayer();
    }

    private boolean onConfirmTouch(View v, MotionEvent event) {
        removeFromLayer();
        // Returning false leaves the touch unconsumed.
        return false;
    }

    /**
     * Joins the texts of selected options in option order with ", ". With options A, B, C and the
     * first and third selected, the result is "A, C". It is empty when nothing is selected.
     */
    private String getAnswerString() {
        String outAns = "";
        for (int i = 0; i < optionCount; i++) {
            if (selected[i]) {
                if (!"".equals(outAns)) {
                    outAns += ", ";
                }
                outAns += options[i];
            }
        }
        return outAns;
    }

    @Override
    public void applySize(int arrangement, int width, int height) {
        // Only arrangement 1 changes anything. It scales the summary text from the height and caps
        // the check icon at twice iconMaxSize.
        if (1 == arrangement) {
            int textSize = QuizViewUtils.scaledTextSize(getContext(), height, 25);
            answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            getCheckView().setMaxWidth(QuizViewUtils.iconMaxSize * 2);
            getCheckView().setMaxHeight(QuizViewUtils.iconMaxSize * 2);
        }
    }

    @Override
    public void bindQuiz(LObject quizData, ItemRect.Transform transform) {
        super.bindQuiz(quizData, transform);
        try {
            // The array sizes come from the number of "custom" children. With none, the arrays
            // stay unallocated and optionCount stays 0.
            ArrayList<LObject> customs = getQuizData().getChildArray("custom");
            if (customs != null && customs.size() > 0) {
                optionCount = customs.size();
                selected = new boolean[optionCount];
                answerKey = new boolean[optionCount];
                options = new String[optionCount];
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Fills the arrays allocated above, so it must run after them.
        loadAnswers();
    }

    @Override
    public void open() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View popup = inflater.inflate(R.layout.quiz_mcq_popup, null);
        LinearLayout boxLayout = (LinearLayout)popup.findViewById(R.id.mcq_option_list);
        popup.setTag(getQuizIndex());
        // For one package name the confirm button is hidden. The dismiss area closes the popup on
        // touch in every case.
        if (getContext().getPackageName().contains("oxford.learners.bookshelf")) {
            popup.findViewById(R.id.mcq_confirm).setVisibility(GONE);
        } else {
            popup.findViewById(R.id.mcq_confirm).setOnClickListener(this::onConfirmClick);
        }
        popup.findViewById(R.id.mcq_dismiss).setOnTouchListener(this::onConfirmTouch);

        addOptions(boxLayout);
        // The check icon is cleared while the popup is open.
        super.getCheckView().setImageResource(R.drawable.quiz_empty);
        super.addToLayer(popup);
    }

    @Override
    public void reset() {
        super.reset();
        // A fresh array clears every selection while keeping the option texts and the answer key.
        selected = new boolean[optionCount];
        answerView.setText("");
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
    public String getAnswer() {
        return QuizFormat.encodeIndices(selected);
    }

    @Override
    public boolean hasAnswer() {
        return !TextUtils.isEmpty(getAnswer());
    }

    @Override
    public boolean canCheck() {
        return isScorable();
    }

    @Override
    public void removeFromLayer() {
        super.removeFromLayer();

        // changed compares the encoded indices with the summary text as it was before this call,
        // since the summary is rewritten below.
        String savedSelected = QuizFormat.encodeIndices(selected);
        boolean changed = !savedSelected.equals(answerView.getText().toString());
        // With no selection the stored answer is cleared rather than saved as an empty string.
        if (TextUtils.isEmpty(savedSelected)) {
            super.clearStoredAnswer();
        } else {
            super.saveAnswer(QuizFormat.encodeIndices(selected));
        }
        answerView.setText(getAnswerString());
        // LayoutEmpty is posted only when isAnswered holds, and TextHolder only when changed is
        // true.
        if (isAnswered()) {
            EventBus.post(new LayoutEmpty());
        }
        if (changed) {
            EventBus.post(new TextHolder(this));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // In single-answer mode, checking a box replaces the array so only that index stays true,
        // then closes the popup. Unchecking only clears that entry.
        int index = (int)buttonView.getTag();
        selected[index] = isChecked;
        if (singleAnswer && isChecked) {
            selected = new boolean[optionCount];
            selected[index] = isChecked;
            removeFromLayer();
        }
    }

    @Override
    public void onClick(View v) {
        if (expanded) {
            deselect(true);
        }
        else {
            open();
        }
    }

    @Override
    public boolean isAnswered() {
        // On tablets, answered also requires a non-empty summary. When scorable, it further
        // requires isCorrect. Elsewhere, an item that is not scorable always counts as answered.
        boolean markable = QuizViewUtils.isTablet;
        if(markable) {
            boolean answered = !TextUtils.isEmpty(answerView.getText());
            return isScorable() ? isCorrect() && answered : answered;
        }

        return isScorable() ? isCorrect() : true;
    }

    @Override
    public boolean isAnswerCorrect() {
        // Every option must match the key in both directions. With key Y, N, Y and only the first
        // option selected, this returns false.
        for (int i = 0; i < optionCount; i++) {
            if (answerKey[i] != selected[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isInside(RectF imageRect) {
        return imageRect.contains(getX(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    @Override
    public void setStoredAnswer(String storedAnswer) {
        // The stored form is comma-separated 1-based indices, so "1,3" sets selected[0] and
        // selected[2]. Empty pieces are skipped and indices past the end are ignored. A
        // non-numeric piece stops the remaining pieces but keeps earlier ones.
        String[] splittedAnswers = storedAnswer.split(",");
        int answerIndex = 0;
        try {
            for (String ans : splittedAnswers) {
                if (ans != null && !ans.equals("")) {
                    answerIndex = Integer.parseInt(ans) - 1;
                    if (selected.length > answerIndex)
                        selected[answerIndex] = true;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        answerView.setText(getAnswerString());
    }

    @Override
    public void select() {
        // Acts only when the item is not scorable or isCorrect holds. A selection that differs
        // from the key sets the selected state and the wrong mark, which deselect later relies on.
        if (!isScorable() || isCorrect()) {
            clearSelection();
            if (!isAnswerCorrect()) {
                setSelected(true);
                getCheckView().setImageResource(R.drawable.quiz_mark_wrong);
            }
        }
        expanded = true;
    }

    @Override
    public void deselect(boolean isBeingNavigated) {
        // Acts only after select flagged a wrong answer. The key is cloned so later checkbox
        // toggles never change answerKey. AnswerRevealed is posted only when navigating.
        if (isSelected()) {
            setSelected(false);
            selected = answerKey.clone();
            answerView.setText(getAnswerString());
            saveAnswer(QuizFormat.encodeIndices(selected));
            getCheckView().setImageResource(R.drawable.quiz_empty);
            if (isBeingNavigated) {
                EventBus.post(new AnswerRevealed());
            }
        }
    }

    @Override
    public void unselect() {
        setSelected(false);
        // The check icon is kept when the base item is checked.
        if (!isChecked()) {
            getCheckView().setImageResource(R.drawable.quiz_empty);
        }
        expanded = false;
    }

    @Override
    public void loadAnswers() {
        try {
            ArrayList<LObject> customs = getQuizData().getChildArray("custom");
            int correctAnswers = 0;
            if (customs != null && customs.size() > 0) {
                for (int i = 0; i < customs.size(); i++) {
                    String isAnswer = customs.get(i).getValue("answer");
                    // Only the exact value "Y" marks an option correct. The option text is the
                    // node's own value.
                    answerKey[i] = "Y".equals(isAnswer);
                    options[i] = customs.get(i).value;
                    correctAnswers += answerKey[i] ? 1 : 0;
                }
            }
            // With no "custom" children the count stays 0, so singleAnswer is false.
            singleAnswer = correctAnswers == 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }
}
