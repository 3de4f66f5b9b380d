/*
 * A short-answer quiz item. Tapping it opens a text overlay, and the lines entered there are
 * committed, stored and checked against the quiz's Answer attribute. bindQuiz parses Answer once:
 * ':' splits it into groups, one per expected line, and ';' splits each group into alternatives,
 * with %3A and %3B turned back into ':' and ';' after splitting. A reply is correct when it has
 * exactly as many lines as there are groups and each line, after quote normalisation, equals any
 * alternative, case-sensitively only when CaseSensitive is "true". select puts the view into
 * selecting mode, where the next tap calls deselect, which submits the correct answer.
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
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class ShortAnswerView extends QuizItemView
        implements View.OnClickListener, QuizItemView.OpenListener {

    public static final String SAQ_TYPE = "saq";

    private static final String COLON = ":";
    private static final String SEMICOLON = ";";
    private static final String COLON_ESCAPE = "%3A";
    private static final String SEMICOLON_ESCAPE = "%3B";
    public static final String NEWLINE = "\n";

    private boolean caseSensitive = false;
    private boolean selecting = false;

    /**
     * One unescaped entry per ':' group; its size is the number of lines a reply must have.
     */
    private final ArrayList<String> answerGroups = new ArrayList<>();
    /**
     * A flat list of every alternative from every group, so a line is matched against all groups'
     * alternatives, not only its own.
     */
    private final ArrayList<String> correctAnswers = new ArrayList<>();
    /**
     * Trimmed lines of the current answer; submit and reset empty it before it is refilled.
     */
    private ArrayList<String> userAnswers = new ArrayList<>();

    private final TextView answerView;
    private final Context viewContext;

    public ShortAnswerView(Context context, int pageNumber, int textSize, int layoutMode) {
        super(context, pageNumber);
        answerView =
            (TextView) QuizViewUtils.createTextView(context, SAQ_TYPE, textSize, layoutMode);
        viewContext = context;
        addView(answerView);
        setOnClickListener(this);
        setBackgroundResource(QuizViewUtils.getQuizIconId());
    }

    @Override
    public void applySize(int layoutMode, int flags, int textSize) {
        if (1 == layoutMode) {
            int textSizeDroid = QuizViewUtils.scaledTextSize(getContext(), textSize, 25);
            answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeDroid);
            getCheckView().setMaxWidth(QuizViewUtils.iconMaxSize * 2);
            getCheckView().setMaxHeight(QuizViewUtils.iconMaxSize * 2);
        }
    }

    @Override
    public void bindQuiz(LObject quiz, ItemRect.Transform transform) {
        super.bindQuiz(quiz, transform);
        // Parsing must follow super.bindQuiz, because loadAnswers reads the quiz data stored
        // there.
        loadAnswers();

        String caseFlag = quiz.getValue("CaseSensitive");
        caseSensitive = "true".equals(caseFlag);
    }

    @Override
    public void submit(String input) {
        // The base class stores or deletes the answer first; then the lines are rebuilt from the
        // same input.
        super.submit(input);

        userAnswers = new ArrayList<>();
        setStoredAnswer(input);
    }

    @Override
    public void open() {
        // The overlay is prefilled with the current lines and placed at this view's bottom edge.
        String text = QuizFormat.joinLines(userAnswers);
        QuizOverlay.show(viewContext, text, getY() + getHeight(), new QuizOverlay.AnswerListener() {
            @Override
            public void onCorrect(String newAnswer) {
                commitAnswer(newAnswer);
                // Correct and reveal both end the activated state; onWrong leaves the view
                // activated.
                setActivated(false);
            }

            @Override
            public void onWrong(String newAnswer) {
                commitAnswer(newAnswer);
            }

            @Override
            public void onReveal(String newAnswer) {
                commitAnswer(newAnswer);
                setActivated(false);
            }
        });

        getCheckView().setImageResource(R.drawable.check_empty);
        setActivated(true);
    }

    @Override
    public void reset() {
        super.reset();

        userAnswers.clear();
        userAnswers = new ArrayList<>();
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
        if (answerView != null && answerView.getText() != null) {
            return answerView.getText().toString();
        }
        return null;
    }

    @Override
    public boolean hasAnswer() {
        return !TextUtils.isEmpty(getAnswer());
    }

    @Override
    public boolean canCheck() {
        // answerGroups is never null, so this is true whenever an Answer attribute was present;
        // even "" gives one empty group.
        return (answerGroups != null && answerGroups.size() > 0);
    }

    @Override
    public void onClick(View view) {
        // While selecting, any tap deselects, including a tap on the close button.
        if (selecting) {
            deselect(true);
        }
        else if (view.getId() == R.id.CLOSE_BUTTON) {
            removeFromLayer();
        }
        else {
            open();
        }
    }

    private void commitAnswer(String newAnswer) {
        // Only non-null text that differs from the shown text is committed. Resubmitting the same
        // text posts no events.
        if (isNewAnswer(newAnswer)) {
            submit(newAnswer);
            if (isAnswered())
                EventBus.post(new ViewerLayout.LayoutEmpty());
            EventBus.post(new ViewerLayout.TextHolder(this));
        }
    }

    private boolean isNewAnswer(String newAnswer) {
        return (newAnswer != null && !newAnswer.equals(getAnswer()));
    }

    @Override
    public boolean isAnswered() {
        // On tablets an item is answered only when text is present and, for scorable items,
        // Scorable is "true". Elsewhere only the flags matter, not the text.
        if (QuizViewUtils.isTablet) {
            boolean answered = !TextUtils.isEmpty(answerView.getText());
            if (isScorable()) answered = isCorrect() && answered;
            return answered;
        }
        return (!isScorable() || isCorrect());
    }

    @Override
    public boolean isAnswerCorrect() {
        boolean correct = true;
        // For example, with Answer "Abc:Def:Ghi;jkl", the two lines "abc\nghi" fail the count
        // check. "def\nJKL\nabc" passes when case-insensitive, because order is not checked. With
        // no groups and no lines the loop is skipped and the result stays true.
        if (userAnswers != null && (userAnswers.size() == answerGroups.size())) {
            for (String answer : userAnswers) {
                answer = normalizeQuotes(answer);
                correct = containsAnswer(correctAnswers, answer);
                if (!correct)
                    break;
            }
        }
        else {
            correct = false;
        }
        return correct;
    }

    @Override
    public boolean isInside(RectF area) {
        float x = getX();
        float y = getY();
        // True only when the item's whole rectangle lies within a non-empty area.
        return (area.contains(x, y, x + getWidth(), y + getHeight()));
    }

    @Override
    public void setStoredAnswer(String answer) {
        // Lines are appended, not replacing earlier ones, and each is trimmed. The text view keeps
        // the untrimmed input.
        String[] answers = answer.split(NEWLINE);
        for (String text : answers) {
            userAnswers.add(text.trim());
        }
        answerView.setText(answer);
    }
    @Override
    public void select() {
        // Only non-scorable items or items with Scorable "true" are reset and marked; an item
        // already answered correctly is not selected. Selecting mode starts in every case.
        if (!isScorable() || isCorrect()) {
            clearSelection();
            if (!isAnswerCorrect()) {
                setSelected(true);
                getCheckView().setImageResource(R.drawable.check_selected);
            }
        }
        selecting = true;
    }

    @Override
    public void deselect(boolean refresh) {
        // Only items marked by select are touched; the correct answer replaces the stored answer
        // and its lines.
        if (isSelected()) {
            setSelected(false);

            String correctAnswer = getCorrectAnswer();
            submit(correctAnswer);
            // RevealButton passes false so that it can post one group event after its loop.
            if (refresh)
                EventBus.post(new ViewerLayout.AnswerRevealed());
        }
    }

    @Override
    public void unselect() {
        setSelected(false);
        // A shown result icon is kept unless the item is unchecked.
        if (!isChecked())
            getCheckView().setImageResource(R.drawable.check_empty);
        selecting = false;
    }

    private String getCorrectAnswer() {
        if (answerGroups == null || correctAnswers == null) return "";
        // When every group has one alternative, all of them are joined by lines: "a:b" gives
        // "a\nb". Otherwise the first alternative of each group is joined by lines: "a;x:b" gives
        // "a\nb". Empty lists give "".
        return (answerGroups.size() == correctAnswers.size())
                ? TextUtils.join(NEWLINE, correctAnswers) : firstAlternatives();
    }

    /**
     * Reads the raw attribute because the stored groups are already unescaped, so splitting them
     * on ';' would break escaped semicolons. For example, "a%3Bb;c:d" gives "a;b\nd".
     */
    private String firstAlternatives() {
        ArrayList<String> firsts = new ArrayList<>();
        String value = getQuizData().getValue(ANSWER_KEY);
        if (value != null) {
            for (String group : value.split(COLON)) {
                String[] parsed = group.split(SEMICOLON);
                firsts.add(parsed.length > 0 ? unescapeDelimiters(parsed[0]) : "");
            }
        }
        return TextUtils.join(NEWLINE, firsts);
    }

    private static String unescapeDelimiters(String text) {
        // Neither escape has regex metacharacters, so replaceAll acts as a plain replacement here.
        return text.replaceAll(COLON_ESCAPE, COLON).replaceAll(SEMICOLON_ESCAPE, SEMICOLON);
    }

    private static String normalizeQuotes(String text) {
        // Curly single quotes and the acute accent become ', and curly double quotes become ".
        // Only user lines pass through this, not the stored alternatives.
        String s = text.replaceAll("\u2018", "'").replaceAll("\u2019", "'");
        s = s.replaceAll("\u00b4", "'");
        return s.replaceAll("\u201c", "\"").replaceAll("\u201d", "\"");
    }

    // Answers are separated by ':' and the accepted alternatives of one answer by ';'.
    // e.g. Abc:Def:Ghi;jkl
    @Override
    public void loadAnswers() {
        // Appends to the existing lists without clearing them. For example, "Abc:Def:Ghi;jkl"
        // gives the groups [Abc, Def, Ghi;jkl] and the alternatives [Abc, Def, Ghi, jkl]. A
        // missing attribute leaves both lists empty.
        String value = getQuizData().getValue(ANSWER_KEY);
        if (value != null) {
            String[] perUser = value.split(COLON);
            for (String user : perUser) {
                String[] parsed = user.split(SEMICOLON);
                for (String userAnswer : parsed)
                    correctAnswers.add(unescapeDelimiters(userAnswer));
                answerGroups.add(unescapeDelimiters(user));
            }
        }
    }

    private boolean containsAnswer(ArrayList<String> answers, String input) {
        if (answers != null) {
            for (String answer : answers) {
                // Otherwise the comparison uses equalsIgnoreCase.
                if (caseSensitive) {
                    if (answer.equals(input))
                        return true;
                }
                else if (answer.equalsIgnoreCase(input)) {
                    return true;
                }
            }
        }
        return false;
    }
}
