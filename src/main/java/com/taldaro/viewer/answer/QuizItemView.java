/*
 * Base view for one quiz item on a page. Subclasses supply answer input, checking and selection.
 * This class keeps the item's page, index and check icon, and reads and writes answers in
 * AnsweredStore keyed by book id, page and quiz index. bindQuiz must run first: the index stays -1
 * until then, every store write is skipped while it is -1, and isCorrect needs the quiz data.
 * Outcomes appear through the check icon, which moves between empty, correct and wrong images,
 * while addToLayer and removeFromLayer move views in and out of the activity's quiz layer and
 * toggle the activated state.
 */
package com.taldaro.viewer.answer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.database.AnsweredStore;
import com.taldaro.database.QuizAnswer;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

public abstract class QuizItemView extends FrameLayout {

    /**
     * A non-empty value under this key makes the item scorable, and only the exact value "true"
     * makes isCorrect return true.
     */
    public static final String SCORABLE_KEY = "Scorable";
    public static final String ANSWER_KEY = "Answer";

    private LObject quizData;
    private Context context;
    private int pageNumber = 0;
    /**
     * -1 means the Index attribute was never bound or did not parse; storage writes check for it.
     */
    private int quizIndex = -1;
    /**
     * Set to true only by showResult or setChecked; saves, resets and clearSelection set it back
     * to false.
     */
    private boolean checked = false;
    private ImageView checkView;

    public QuizItemView(Context context, int pageNumber) {
        super(context);
        this.context = context;
        this.pageNumber = pageNumber;
        // setSaveEnabled(false) keeps Android from saving and restoring the icon's state along
        // with the view hierarchy.
        checkView = (ImageView) QuizViewUtils.createPositionedImage(context, this);
        checkView.setSaveEnabled(false);
        addView(checkView);
        setActivated(false);
    }

    public abstract void applySize(int layoutMode, int width, int height);
    public abstract void enable();
    public abstract void disable();
    public abstract void unselect();

    public abstract boolean hasAnswer();
    public abstract String getAnswer();
    public abstract boolean canCheck();

    public abstract boolean isAnswered();
    public abstract boolean isAnswerCorrect();

    public abstract boolean isInside(RectF rect);
    public abstract void setStoredAnswer(String answer);
    public abstract void loadAnswers();
    public abstract void select();
    public abstract void deselect(boolean refresh);

    /**
     * A missing or non-numeric Index makes parseInt throw NumberFormatException, which is caught,
     * so the result stays -1.
     */
    private int parseIndex(LObject quiz) {
        int index = -1;
        String indexStr = quiz.getValue("Index");
        try {
            index = Integer.parseInt(indexStr);
        }
        catch (NumberFormatException e) { e.printStackTrace(); }
        return index;
    }

    /**
     * The transform is not used at this level.
     */
    public void bindQuiz(LObject quiz, ItemRect.Transform transform) {
        this.quizIndex = parseIndex(quiz);
        quizData = quiz;
    }

    public void addToLayer(View quiz) {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity parent = (Activity) getContext();
        FrameLayout quizLayer = (FrameLayout) parent.findViewById(R.id.QUIZ_LAYER);
        // The touch area is looked up and made draggable, and the view is activated, even when no
        // quiz layer is found and the view is not added.
        View touchAreaView = quiz.findViewById(R.id.CHOICE_LAYOUT);
        if (quizLayer != null) {
            quizLayer.addView(quiz);
        }
        if (touchAreaView != null) {
            QuizViewUtils.makeDraggable(touchAreaView);
        }
        setActivated(true);
    }

    public void removeFromLayer() {
        Activity parent = (Activity) getContext();
        FrameLayout quizLayer =
            (FrameLayout) parent.findViewById(R.id.QUIZ_LAYER);
        // The child is found by a tag equal to the boxed quiz index, so the quiz view must carry
        // an Integer tag with that value.
        View quizView = quizLayer.findViewWithTag(quizIndex);
        if (quizView != null)
            quizLayer.removeView(quizView);
        setActivated(false);
    }

    protected void clearStoredAnswer() {
        if (quizIndex != -1)
            AnsweredStore.getInstance(context).deleteAnswer(BookConfig.bookId, pageNumber, quizIndex);
        checked = false;
    }

    public void saveAnswer(String answer) {
        if (quizIndex != -1) {
            QuizAnswer quizAnswer = new QuizAnswer();
            quizAnswer.bookId = BookConfig.bookId;
            quizAnswer.page = pageNumber;
            quizAnswer.quizIndex = quizIndex;
            quizAnswer.quizAnswer = answer;
            // Each new answer is written with a result of false; saveResult records the outcome in
            // a separate call.
            quizAnswer.quizResult = false;
            AnsweredStore.getInstance(context).saveAnswer(quizAnswer, true);
        }
        checked = false;
    }

    public void saveResult(boolean result) {
        if (quizIndex != -1) {
            QuizAnswer quizAnswer = new QuizAnswer();
            quizAnswer.bookId = BookConfig.bookId;
            quizAnswer.page = pageNumber;
            quizAnswer.quizIndex = quizIndex;
            quizAnswer.quizResult = result;
            AnsweredStore.getInstance(context).saveAnswer(quizAnswer, false);
        }
    }

    public void showResult() {
        // The icon reflects the subclass's own correctness check, and showing it marks the item as
        // checked.
        if (isAnswerCorrect()) {
            checkView.setImageResource(R.drawable.check_correct);
        }
        else {
            checkView.setImageResource(R.drawable.check_wrong);
        }
        checkView.invalidate();
        checked = true;
    }

    public void reset() {
        checkView.setImageResource(R.drawable.check_empty);
        checked = false;
        // The icon is cleared before the stored answer is deleted; deletion is skipped while the
        // index is -1.
        clearStoredAnswer();
    }

    public void clearSelection() {
        checkView.setImageResource(R.drawable.check_empty);
        checked = false;

        // The stored answer text is kept, but if one exists its result is rewritten as false.
        if (hasStoredAnswer())
            saveResult(false);
    }

    public boolean hasStoredAnswer() {
        return AnsweredStore.getInstance(context)
            .hasAnswer(BookConfig.bookId, pageNumber, quizIndex);
    }

    public int getScore() {
        // A point needs both the Scorable flag set to "true" and a correct answer. For example,
        // with Scorable absent, a right answer still scores 0.
        return (isCorrect() && isAnswerCorrect()) ? 1 : 0;
    }

    public void submit(String answer) {
        // A null or empty answer deletes the stored one instead of saving an empty string.
        if (answer != null && !answer.equals("")) {
            saveAnswer(answer);
        }
        else {
            clearStoredAnswer();
        }
        checkView.setImageResource(R.drawable.check_empty);
        // LayoutEmpty is posted only after storage is updated, and only when the subclass reports
        // the item as answered.
        if (isAnswered()) {
            EventBus.post(new ViewerLayout.LayoutEmpty());
        }
    }

    public boolean isScorable() {
        // Any non-empty value counts here, so Scorable="false" is scorable yet never isCorrect,
        // and its score is always 0.
        return quizData != null && !TextUtils.isEmpty(quizData.getValue(SCORABLE_KEY));
    }

    public LObject getQuizData() {
        return quizData;
    }

    public boolean hasQuizData() {
        return getQuizData() != null;
    }

    public int getQuizIndex() {
        return quizIndex;
    }

    protected PointF getPoint() {
        return new PointF(getX(), getY());
    }

    protected ImageView getCheckView() {
        return checkView;
    }

    protected PointF getViewPoint(View view) {
        return new PointF(view.getX(), view.getY());
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    public boolean isCorrect() {
        return "true".equals(quizData.getValue(SCORABLE_KEY));
    }

    public boolean isSubmittable() { return isAnswered(); }

    /**
     * Empty hook that subclasses may override.
     */
    public void onResize(int layoutMode, int flag) { }

    /**
     * Moves and sizes only the check icon, not this view.
     */
    public void setBounds(float left, float top, int width, int height) {
        if (checkView != null) {
            checkView.setX(left);
            checkView.setY(top);
            checkView.setLayoutParams(new LayoutParams(width, height));
        }
    }

    public void placeView(View quizView, float left, float top, int width, int height) {
        if (quizView != null) {
            quizView.setX(left);
            quizView.setY(top);
            quizView.setLayoutParams(new LayoutParams(width, height));
        }
    }

    public interface OpenListener { void open(); }
}
