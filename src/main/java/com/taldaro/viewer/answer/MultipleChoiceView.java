/*
 * Runs a choice quiz built from check-box style options. Unlike the boxes of a view that adds them
 * to itself, the boxes and the result overlay go into the supplied container. bindQuiz creates one
 * ChoiceBox per "option" child with a shared style code. Every check change is encoded and saved,
 * and in single-select mode checking one box unchecks the others. select locks the item by
 * detaching listeners and disabling the boxes. Tapping the overlay calls deselect, which sets each
 * box to its answer key and saves.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class MultipleChoiceView extends QuizItemView implements CompoundButton.OnCheckedChangeListener {
    public final static String CBQ_TAG = "cbq";

    public final static String CHECK_RECT_TAG = "CheckRect";

    /**
     * Kept so bindQuiz can create ChoiceBoxes after construction.
     */
    private final Context context4;
    /**
     * Container that receives the boxes and the overlay, so option positions are in its
     * coordinates rather than this view's.
     */
    private final ViewGroup group;
    private final View checkView2;
    private ChoiceBox[] options;
    /**
     * Equals the option count from the last bindQuiz; when it is 0, options stays null.
     */
    private int optionCount = 0;
    private boolean multiSelect = true;
    private boolean locked = false;

    public MultipleChoiceView(Context context, ViewGroup quizContainer, int pageNum) {
        super(context, pageNum);
        context4 = context;
        group = quizContainer;
        checkView2 = QuizViewUtils.createResultImage(context,this);
        checkView2.setVisibility(GONE);
        checkView2.setSaveEnabled(false);
        quizContainer.addView(checkView2);
    }

    @Override
    public void loadAnswers() {
        // Intentionally blank
    }

    @Override
    public void applySize(int pageWidth, int pageHeight, int pageOrientation){
        // Intentionally blank
    }

    // Maps the "Style" attribute to the style code passed to ChoiceBox
    private int parseStyle(String styleName) {
        if ("check".equals(styleName)) {
            return 100;
        } else if ("radio".equals(styleName)) {
            return 101;
        } else if ("circle".equals(styleName)) {
            return 102;
        } else if ("underline".equals(styleName)) {
            return 103;
        } else if ("strike".equals(styleName)) {
            return 104;
        } else if ("highlight".equals(styleName)) {
            return 105;
        }
        // A missing or unrecognized style falls back to 100, the same code as "check"; a null name
        // is handled by the equals calls.
        return 100;
    }

    @Override
    public void bindQuiz(LObject quizObject, ItemRect.Transform transform) {
        super.bindQuiz(quizObject, transform);
        ArrayList<LObject> optionObjects = quizObject.getChildArray("option");
        int vStyle = parseStyle(quizObject.getValue("Style"));
        int count = (optionObjects == null ? 0 : optionObjects.size());
        optionCount = count;
        // The comparison is exact, so only the lowercase value "true" enables multi-select, and
        // "True" or a missing value gives single-select.
        multiSelect = "true".equals(quizObject.getValue("MultiSelect"));

        if (optionCount > 0) {
            options = new ChoiceBox[count];
            for (int i = 0; i < optionCount; i++) {
                options[i] = new ChoiceBox(context4, vStyle);
                options[i].bind(optionObjects.get(i), new ItemRect(optionObjects.get(i), transform));
                options[i].setOnCheckedChangeListener(this);
                group.addView(options[i]);
            }
        }
    }

    @Override
    public void onResize(int pageWidth, int pageHeight) {
        // The overlay covers a page-sized area starting at this view's position; the parent's
        // check view gets the same size with a 1-pixel padding.
        checkView2.setX(this.getX());
        checkView2.setY(this.getY());
        checkView2.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, pageHeight));
        this.getCheckView().setPadding(1, 1, 1, 1);
        this.getCheckView().setLayoutParams(new FrameLayout.LayoutParams(pageWidth, pageHeight));
    }

    @Override
    public void reset() {
        super.reset();
        if (options != null) {
            for (ChoiceBox option : options) {
                option.setChecked(false);
            }
        }
    }

    @Override
    public void disable() {
        if (options == null || options.length == 0) return;
        for (ChoiceBox option : options) {
            option.setEnabled(false);
        }
    }

    @Override
    public String getAnswer() {
        return QuizFormat.encodeChoiceStates(options);
    }

    @Override
    public void enable() {
        if (options == null || options.length == 0) return;
        for (ChoiceBox option : options) {
            option.setEnabled(true);
        }
    }

    @Override
    public boolean hasAnswer() {
        if (options != null && options.length > 0) {
            for (ChoiceBox option : options) {
                if (option.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean canCheck() {
        return isScorable();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // If any box is checked, the states are encoded and saved, and a newly checked box clears
        // the others in single-select mode. If none is checked, the stored answer is cleared
        // instead. The check image is then reset, LayoutEmpty is posted when isAnswered holds, and
        // TextHolder is always posted.
        if (QuizViewUtils.anyChecked(options)){
            if (isChecked && !multiSelect) {
                QuizViewUtils.uncheckOthers(((ChoiceBox) compoundButton).getIndex(), options);
            }
            saveAnswer(QuizFormat.encodeChoiceStates(options));
        } else {
            clearStoredAnswer();
        }
        getCheckView().setImageResource(R.drawable.check_none);
        if(isAnswered()) {
           EventBus.post(new ViewerLayout.LayoutEmpty());
        }
        EventBus.post(new ViewerLayout.TextHolder(this));
    }

    @Override
    public boolean isAnswered() {
        boolean hasAnswer = false;
        if (options == null) {
            hasAnswer = false;
        } else {
            for (ChoiceBox option : options) {
                if (option.isChecked()) {
                    hasAnswer = true;
                    break;
                }
            }
        }
        // On tablets this needs at least one checked box, plus isCorrect when scorable. On other
        // devices it is isCorrect when scorable and true otherwise.
        if (QuizViewUtils.isTablet) {
            return isScorable() && isCorrect() && hasAnswer || !isScorable() && hasAnswer ;
        } else if(isScorable()) {
            return isCorrect();
        }
        return true;
    }

    @Override
    public boolean isAnswerCorrect() {
        // With no options there is nothing to get wrong, so the answer counts as correct;
        // otherwise every box must report isCorrect.
        if (options == null) {
            return true;
        }
        for (ChoiceBox option : options) {
            if (!option.isCorrect()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isInside(RectF viewRect) {
        if (options == null) return true;
        for (ChoiceBox option : options) {
            // RectF.contains with four values tests that the whole box lies within viewRect, edges
            // included.
            if (!viewRect.contains(option.getX(),
                                   option.getY(),
                                   option.getX() + option.getWidth(),
                                   option.getY() + option.getHeight())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setStoredAnswer(String encoded) {
        // The expected format is comma-separated "index:checked" pairs. "0:true,2:false" checks
        // the option whose index is 0 and unchecks index 2, while options not mentioned keep their
        // state.
        if (TextUtils.isEmpty(encoded)) {
            return;
        }
        String[] answers = encoded.split(",");
        if (answers != null && answers.length > 0) {
            for (String answer : answers) {
                setOptionAnswer(answer);
            }
        }
    }

    private void setOptionAnswer(String encoded) {
        if (encoded == null) {
            return;
        }
        String[] values = encoded.split(":");
        // Parts without a colon are skipped. A non-numeric index is logged and skipped.
        // Boolean.parseBoolean makes any value other than "true", in any letter case, mean
        // unchecked.
        if (values != null && values.length > 1) {
            try {
                int index = Integer.parseInt(values[0]);
                boolean checked = Boolean.parseBoolean(values[1]);
                for (int i = 0; i < optionCount; i++) {
                    if (index == options[i].getIndex()) {
                        setOptionCheckedSilently(options[i], checked);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener is detached so that restoring a stored state neither saves it again nor posts
     * events.
     */
    private void setOptionCheckedSilently(ChoiceBox box, boolean checked) {
        box.setOnCheckedChangeListener(null);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(this);
    }

    @Override
    public void select() {
        if (!isScorable() || isCorrect()) {
            if (!isAnswerCorrect()) {
                checkView2.setVisibility(View.VISIBLE);
                checkView2.setOnClickListener(view -> onContainerClick(view));
            }
            clearSelection();
        }
        if (options != null) {
            // Detaching listeners and disabling every box keeps the answer from changing while the
            // item is locked.
            for (final CheckBox box : options) {
                box.setOnCheckedChangeListener(null);
                box.setEnabled(false);
            }
        }
        locked = true;
    }

    private void onContainerClick(View view) {
        if (locked) {
            deselect(true);
        }
    }

    @Override
    public void deselect(boolean postFeedback) {
        // Each box is set silently to its answer key, and the resulting states are saved once
        // after the loop.
        if (options != null) {
            for (ChoiceBox box : options) {
                box.setOnCheckedChangeListener(null);
                box.setChecked(box.getAnswer());
                box.setOnCheckedChangeListener(this);
            }
            saveAnswer(QuizFormat.encodeChoiceStates(options));
        }
        checkView2.setVisibility(GONE);
        if(postFeedback) {
            EventBus.post(new ViewerLayout.AnswerRevealed());
        }
    }

    @Override
    public void unselect() {
        // Re-attaches listeners and re-enables the boxes that select had turned off, then hides
        // the overlay and unlocks.
        if (options != null) {
            for (final ChoiceBox box : options) {
                box.setOnCheckedChangeListener(this);
                box.setEnabled(true);
            }
        }
        checkView2.setVisibility(View.GONE);
        checkView2.setOnClickListener(null);
        locked = false;
    }

}
