/*
 * Implements a multiple-choice quiz item on a page. bindQuiz reads the choice count, symbol set
 * and answer key from the quiz data and sizes the selected and correct flag arrays. open builds a
 * toggle per choice on the quiz layer; the toggles write into selectedFlags, and removeFromLayer
 * saves the selection, refreshes the label and posts layout events. select, deselect and unselect
 * drive a grading highlight, and deselect reveals the key by copying it into the selection;
 * bindQuiz must run first, since the other methods index the arrays it creates.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.util.drawable.StateDrawables;
import com.taldaro.viewer.cache.ViewerState;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

/**
 * Multiple-choice item: the label shows the chosen choice labels, and a tap opens a row of toggles
 * on the quiz layer. When locked, one pick closes the choices and no confirm button is shown.
 */
@SuppressLint("ViewConstructor")
public class McqView2 extends QuizItemView
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, QuizItemView.OpenListener {

    public static final String VIEW_TYPE = "mcq";

    private static final int MAX_BUTTON_SIZE = 150;

    public static final String KEY_CHOICE_NUM = "ChoiceNum";
    public static final String KEY_CHOICE_TYPE = "ChoiceType";

    private String choiceType;
    private int choiceCount;
    /**
     * One flag per choice, index i for choice i; encodeIndices and joinCheckedLabels turn it into
     * the stored answer and the label text.
     */
    private boolean[] selectedFlags;
    /**
     * Filled from the answer key by loadAnswers; deselect copies it into selectedFlags to reveal
     * the answer.
     */
    private boolean[] correctFlags;

    /**
     * Set by select and cleared by unselect; onClick uses it to choose between deselecting and
     * opening.
     */
    private boolean selected = false;
    /**
     * When true, one pick commits: a checked toggle replaces the whole selection and closes, and
     * open adds no confirm button.
     */
    private boolean locked = false;
    private final TextView label;
    private final Context viewContext;

    /**
     * The label is the only child; the item itself takes the clicks and shows the quiz icon
     * background.
     */
    public McqView2(Context context, int pageNumber, int textSize, int layoutMode) {
        super(context, pageNumber);
        viewContext = context;
        label = (TextView) QuizViewUtils.createTextView(context, VIEW_TYPE, textSize, layoutMode);
        addView(label);
        setOnClickListener(this);
        setBackgroundResource(QuizViewUtils.getQuizIconId());
    }

    @Override
    public void applySize(int layoutMode, int flags, int textSize) {
        // Only layout mode 1 rescales; other modes keep their current sizes.
        if (1 == layoutMode) {
            int textSizeDroid = QuizViewUtils.scaledTextSize(getContext(), textSize, 25);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDroid);
            // In this mode the check icon may grow to twice the standard icon size.
            getCheckView().setMaxWidth(QuizViewUtils.iconMaxSize * 2);
                getCheckView().setMaxHeight(QuizViewUtils.iconMaxSize * 2);
        }
    }

    @Override
    public void bindQuiz(LObject quiz, ItemRect.Transform transform) {
        super.bindQuiz(quiz, transform);

        try {
            String num = getQuizData().getValue(KEY_CHOICE_NUM);
            choiceType = getQuizData().getValue(KEY_CHOICE_TYPE);
            // A missing or empty ChoiceNum yields zero choices. A non-numeric value is caught and
            // leaves both flag arrays as they were, which is null on the first bind.
            choiceCount = (num != null && !num.equals("")) ? Integer.parseInt(num) : 0;
            // Both arrays are recreated on every successful parse, so rebinding drops an earlier
            // selection and key.
            selectedFlags = new boolean[choiceCount];
            correctFlags = new boolean[choiceCount];
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // With an answer key, locked follows the number of keyed answers; without one, it is
        // locked when Scorable is set to anything other than "true".
        if (!TextUtils.isEmpty(getQuizData().getValue(ANSWER_KEY))) {
            // loadAnswers marks correctFlags, so it has to run after the array is created above.
            loadAnswers();
        }
        else {
            locked = isScorable() && !isCorrect();
        }
    }

    @Override
    @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
    public void open() {
        // Inflated without a parent because the container is handed to addToLayer instead of being
        // attached here.
        View container = LayoutInflater.from(viewContext)
                .inflate(R.layout.mcq_container, null);

        LinearLayout layout
                = (LinearLayout) container.findViewById(R.id.CHOICE_LAYOUT);
        // The quiz index tag lets removeFromLayer find this container again.
        container.setTag(getQuizIndex());

        View areaView = container.findViewById(R.id.CHOICE_TOUCH_AREA);
        // Any touch on the area commits and closes. Returning false leaves the touch unconsumed
        // for the view's own handling.
        areaView.setOnTouchListener((view, event) -> onTouchConfirm(view, event));

        // The toggles are added first, so the confirm button comes after them.
        addChoiceButtons(layout);
        // Locked quizzes close on the first pick, so they get no confirm button.
        if (!locked) addConfirmButton(layout);

        // The check icon is reset to empty while the choices are open.
        super.getCheckView().setImageResource(R.drawable.check_empty);
        super.addToLayer(container);
    }

    @Override
    public void reset() {
        super.reset();
        // The fresh array keeps choiceCount slots, so the next open builds all toggles unchecked,
        // and the label is emptied to match.
        selectedFlags = new boolean[choiceCount];
        label.setText("");
    }

    @Override
    public void disable() {
        // A disabled view takes no clicks, so onClick cannot open the choices.
        setEnabled(false);
    }

    @Override
    public void enable() {
        setEnabled(true);
    }

    @Override
    public String getAnswer() {
        return QuizFormat.encodeIndices(selectedFlags);
    }

    @Override
    public boolean hasAnswer() {
        return !TextUtils.isEmpty(getAnswer());
    }

    @Override
    public boolean canCheck() {
        return isScorable();
    }

    @SuppressLint("InflateParams")
    private void addConfirmButton(LinearLayout layout) {
        // Inflated with the layout as parent but not attached, so its layout params apply and
        // addView attaches it once.
        Button buttonConfirm = (Button) LayoutInflater.from(viewContext)
                .inflate(R.layout.confirm_button, layout, false);
        buttonConfirm.setOnClickListener(view -> onConfirmClick(view));
        layout.addView(buttonConfirm);
    }

    private void addChoiceButtons(LinearLayout layout) {
        // Buttons are 65dp, capped at 150 px on dense screens; the margins are raw pixels.
        int size = Math.min(ScreenUtils.dpToPxByDensityDpi(viewContext, 65), MAX_BUTTON_SIZE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(5, 5, 5, 5);

        for (int i = 0; i < choiceCount; ++i) {
            // Each toggle gets its own drawable, labelled for choice i and filled with
            // ViewerState.choiceStyle when checked.
            StateListDrawable choiceBox =
                    StateDrawables.createStateDrawable(viewContext, ViewerState.choiceStyle, choiceType, i);

            ToggleButton toggle = new ToggleButton(viewContext);
            // onCheckedChanged reads this tag back as the choice index.
            toggle.setTag(i);
            // Texts are cleared so only the state drawable shows.
            toggle.setText(null);
            toggle.setTextOff(null);
            toggle.setTextOn(null);
            toggle.setBackgroundDrawable(choiceBox);
            toggle.setOnCheckedChangeListener(this);

            // Restores the current selection, so reopening shows earlier picks.
            if (selectedFlags[i])
                toggle.setChecked(true);

            // All toggles share one params object and so get the same size and margins.
            layout.addView(toggle, layoutParams);
        }
    }

    @Override
    public void removeFromLayer() {
        super.removeFromLayer();

        String choiceLabels = QuizFormat.joinCheckedLabels(choiceType, selectedFlags);
        // Compared before the label is overwritten, so this reflects the old text.
        boolean textChanged = !choiceLabels.equals(label.getText().toString());

        // With no selection the stored answer is deleted instead of saving an empty one.
        if (QuizViewUtils.anyTrue(selectedFlags))
            super.saveAnswer(QuizFormat.encodeIndices(selectedFlags));
        else
            super.clearStoredAnswer();

        label.setText(choiceLabels);
        // LayoutEmpty is posted whenever isAnswered holds after the save; TextHolder is posted
        // only when the labels differ from the old text, so closing without a change posts none.
        if (isAnswered())
            EventBus.post(new ViewerLayout.LayoutEmpty());
        if (textChanged)
            EventBus.post(new ViewerLayout.TextHolder(this));
    }

    @Override
    public boolean isAnswered() {
        // On tablets an item counts as answered only with label text and, when Scorable is set,
        // only if it is exactly "true". Elsewhere only the Scorable condition applies.
        if (QuizViewUtils.isTablet) {
            boolean answered = !TextUtils.isEmpty(label.getText());
            if (isScorable()) answered = isCorrect() && answered;
            return answered;
        }
        return (isScorable()) ? isCorrect() : true;
    }

    private void onConfirmClick(View view) {
        // Confirm and a touch on the area end in the same commit.
        removeFromLayer();
    }

    private boolean onTouchConfirm(View view, MotionEvent event) {
        removeFromLayer();
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        int index = (int) button.getTag();
        // Unchecking only clears the flag and leaves the choices open in both modes.
        selectedFlags[index] = checked;

        // In single-answer mode a new choice replaces the others and closes the choices.
        if (locked && checked) {
            // With 4 choices and index 1 picked, picking index 3 gives {false, false, false,
            // true}, which is then saved as the choices close.
            selectedFlags = new boolean[choiceCount];
            selectedFlags[index] = checked;
            removeFromLayer();
        }
    }

    @Override
    public void onClick(View view) {
        // While selected, a tap runs deselect, which reveals the key only if the highlight is on;
        // otherwise the tap opens the choices.
        if (selected)
            deselect(true);
        else
            open();
    }

    @Override
    public boolean isAnswerCorrect() {
        // Every flag must match, so an extra or a missing choice is wrong; with zero choices this
        // returns true.
        for (int i = 0; i < choiceCount; i++)
            if (correctFlags[i] != selectedFlags[i])
                return false;
        // Reached only when every flag matches; with key {true, false, true}, the selection {true,
        // false, false} returns false at index 2 instead.
        return true;
    }

    @Override
    public boolean isInside(RectF area) {
        // The item counts as inside only when its whole bounds, taken from its translated x and y,
        // lie within the area; partial overlap does not count.
        return (area.contains(getX(), getY(), getX() + getWidth(), getY() + getHeight()));
    }

    @Override
    public void setStoredAnswer(String answer) {
        // Expects a comma-separated 1-based list: "1,3" sets flags 0 and 2. A non-numeric entry
        // stops parsing, but entries before it stay set.
        String[] indices = answer.split(",");

        try {
            for (String index : indices) {
                if (index != null && !index.equals("")) {
                    int num = Integer.parseInt(index);
                    // Flags already set are kept, so stored indices add to the current selection
                    // rather than replace it.
                    selectedFlags[num - 1] = true;
                }
            }
        }
        catch (NumberFormatException e) { e.printStackTrace(); }

        // The label is refreshed even when parsing stopped early and shows the entries read so
        // far.
        label.setText(QuizFormat.joinCheckedLabels(choiceType, selectedFlags));
    }

    @Override
    public void select() {
        // Only gradable items are cleared and highlighted, and the highlight appears only when the
        // current answer is wrong.
        if (!isScorable() || isCorrect()) {
            clearSelection();
            if (!isAnswerCorrect()) {
                // This sets the View selected state that deselect tests, so only a highlighted
                // item can be revealed.
                setSelected(true);
                getCheckView().setImageResource(R.drawable.check_selected);
            }
        }
        // Set even when no highlight appears, so the next tap goes to deselect instead of
        // reopening.
        selected = true;
    }

    @Override
    public void deselect(boolean refresh) {
        if (isSelected()) {
            setSelected(false);

            // Reveal: the selection becomes a copy of the key, so later toggles cannot change
            // correctFlags.
            selectedFlags = correctFlags != null ? correctFlags.clone() : null;
            label.setText(QuizFormat.joinCheckedLabels(choiceType, selectedFlags));
            // The revealed key is saved as the answer, replacing the one the user stored.
            saveAnswer(QuizFormat.encodeIndices(selectedFlags));

            getCheckView().setImageResource(R.drawable.check_empty);
            // RevealButton passes false and posts a single AnswerGroupRevealed after revealing a batch.
            if (refresh) EventBus.post(new ViewerLayout.AnswerRevealed());
        }
    }

    @Override
    public void unselect() {
        setSelected(false);
        // An item already graded keeps its result icon.
        if (!isChecked())
            getCheckView().setImageResource(R.drawable.check_empty);
        // Clearing the flag makes the next tap open the choices again.
        selected = false;
    }

    @Override
    public void loadAnswers() {
        try {
            String[] answers = getQuizData().getValue(ANSWER_KEY).split(",");
            for (String indexStr : answers) {
                // Entries are 1-based and may carry spaces: "2, 4" marks flags 1 and 3.
                // Out-of-range numbers are ignored.
                int index = Integer.parseInt(indexStr.trim()) - 1;
                // With a null correctFlags nothing is marked, but locked is still set from the
                // number of entries.
                if (correctFlags != null && correctFlags.length > index && index >= 0)
                    correctFlags[index] = true;
            }
            // Exactly one listed answer makes the quiz single-answer. A non-numeric entry throws
            // before this line, leaving locked unchanged.
            locked = answers != null && answers.length == 1;
        }
        catch (NumberFormatException e) { e.printStackTrace(); }
    }
}
