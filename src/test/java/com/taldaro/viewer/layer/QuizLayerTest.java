/*
 * Builds a three-page quiz book in a temporary folder, loads it through BookPageIndex, and drives
 * QuizLayer on a Robolectric activity the way a reader would: tapping items, picking choices,
 * typing into the shared input panel, posting the check event and pressing reveal buttons. Each
 * test then reads the item views' own results and the AnsweredStore record for the page. Most
 * tests then build a second layer for the same page to show that the saved answers come back.
 * setUp must run before any layer is made, because the session, BookConfig.bookId,
 * PageLayout.scale and the loaded content are static state the layers read. It also puts the two
 * containers where tapped items open their popups into the content view.
 */
package com.taldaro.viewer.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.taldaro.database.AnsweredStore;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.CrosswordView;
import com.taldaro.viewer.answer.DotMatchView;
import com.taldaro.viewer.answer.DotMatchView2;
import com.taldaro.viewer.answer.McqView;
import com.taldaro.viewer.answer.McqView2;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.answer.RevealButton;
import com.taldaro.viewer.answer.ShortAnswerView;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.focus.FocusPage;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.ui.link.MatchDotView;
import com.taldaro.viewer.ui.link.SequenceDotView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The quiz rules on a page built from the book's XML: the quizzes are answered, checked and
 * revealed, and their answers are saved and shown again when the page is built anew.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizLayerTest {

    /**
     * Page 1 holds one item of each multiple-choice design and a focus area with a reveal button,
     * page 2 one of each other item kind, and page 3 a crossword with no question children and an
     * item with no Scorable attribute. Rects read as x,y,width,height: the matching test's dot
     * centre 310 is 300 + 20/2. The short-answer key "Abc:Def;def" splits blanks at ':' and
     * alternatives at ';', so blank 1 accepts "Abc" and blank 2 accepts "Def" or "def". The ddq
     * Answers 1, 3, 2 on dots 1, 2, 3 make the right chain dot 1, dot 3, dot 2.
     */
    private static final String CONTENT = "<spindlebook totalPage=\"3\" width=\"768\" height=\"1024\">"
            + "<bid>QZ1</bid><title>Quiz</title><pageinfo><page Index=\"1\">"
            + "<mcq Index=\"1\" Rect=\"100,100,160,80\" ChoiceNum=\"3\" ChoiceType=\"m3\" Answer=\"2\" Scorable=\"true\"/>"
            + "<mcq Index=\"2\" Rect=\"300,100,160,80\" ChoiceType=\"custom\" Scorable=\"true\"><custom>no</custom><custom answer=\"Y\">yes</custom></mcq>"
            + "<focus Rect=\"0,0,700,700\" Group=\"1\"><revealanswer Rect=\"600,600,50,50\"/></focus>"
            + "</page><page Index=\"2\">"
            + "<mcq Index=\"1\" Rect=\"10,10,100,40\" ChoiceType=\"custom\" Scorable=\"true\"><custom answer=\"Y\">yes</custom><custom>no</custom></mcq>"
            + "<saq Index=\"2\" Rect=\"10,60,200,40\" Answer=\"Abc:Def;def\" CaseSensitive=\"true\" Scorable=\"true\"/>"
            + "<woq Index=\"3\" Rect=\"10,110,200,40\" Scorable=\"false\"/>"
            + "<cbq Index=\"4\" Rect=\"10,160,30,30\" Answer=\"true\" Scorable=\"true\"/>"
            + "<cbq Index=\"5\" Rect=\"\" CheckRect=\"10,200,300,40\" Style=\"100\" MultiSelect=\"true\" Scorable=\"true\">"
            + "<option Index=\"1\" Answer=\"true\" Rect=\"10,200,30,30\"/><option Index=\"2\" Rect=\"50,200,30,30\"/></cbq>"
            + "<cwq Index=\"6\" Rect=\"10,250,200,200\" row_size=\"3\" column_size=\"3\" Scorable=\"true\">"
            + "<question answer=\"CAT\" direction=\"A\" start_row=\"0\" start_column=\"0\" length=\"3\" index=\"1\" hint=\"false\"/></cwq>"
            + "<cdq Index=\"7\" Rect=\"300,10,300,200\" Scorable=\"true\"><startdot Index=\"1\" Rect=\"300,10,20,20\" Answer=\"1\"/>"
            + "<enddot Index=\"1\" Rect=\"500,10,20,20\"/></cdq>"
            + "<ddq Index=\"8\" Rect=\"300,300,300,200\" Scorable=\"true\"><dot Index=\"1\" Rect=\"300,300,20,20\" Answer=\"1\"/>"
            + "<dot Index=\"2\" Rect=\"400,300,20,20\" Answer=\"3\"/><dot Index=\"3\" Rect=\"350,400,20,20\" Answer=\"2\"/></ddq>"
            + "</page><page Index=\"3\">"
            + "<cwq Index=\"1\" Rect=\"10,10,200,200\" row_size=\"3\" column_size=\"3\" Scorable=\"true\"/>"
            + "<mcq Index=\"2\" Rect=\"300,100,160,80\" ChoiceNum=\"3\" ChoiceType=\"m3\" Answer=\"2\"/>"
            + "</page></pageinfo></spindlebook>";

    private ActivityController<Activity> controller;
    private Activity activity;
    private String bookId;
    /**
     * The popup host: its child count is 0 whenever no choice list is open, which choose and the
     * options test assert after each pick.
     */
    private FrameLayout choices;

    @Before
    public void setUp() throws Exception {
        File book = Files.createTempDirectory("book").toFile();
        new File(book, "info").mkdirs();
        // loadContent is given the book folder with a trailing separator, and the content sits
        // under info/content.ipf inside it.
        Files.write(new File(book, "info/content.ipf").toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UserSession.setLoggedIn(true);
        UserSession.setUserId(activity, "reader1");
        // Answers are kept per book: a book id of its own keeps each test's answers apart.
        bookId = book.getName();
        BookConfig.bookId = bookId;
        // At scale 1 the XML Rects are view pixels one for one, which the touch coordinates in the
        // matching test rely on.
        PageLayout.scale = 1;
        BookPageIndex.loadContent(activity, book.getPath() + File.separator, bookId);

        FrameLayout root = new FrameLayout(activity);
        choices = new FrameLayout(activity);
        choices.setId(R.id.QUIZ_LAYER);
        // The choice container is added first and the input container after it; newLayer later
        // inserts each layer at index 0, beneath both.
        root.addView(choices);
        FrameLayout input = new FrameLayout(activity);
        input.setId(R.id.quiz_input_container);
        root.addView(input);
        activity.setContentView(root);
    }

    @After
    public void tearDown() {
        // Detaches the layers, so they leave the event bus.
        controller.pause().stop().destroy();
    }

    private QuizLayer newLayer() {
        // Each call makes a fresh layer and leaves earlier ones attached, so a rebuilt page can
        // only show an answer that was saved.
        QuizLayer layer = new QuizLayer(activity, null);
        ((ViewGroup) choices.getParent()).addView(layer, 0);
        return layer;
    }

    private QuizLayer showPage() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(1);
        return layer;
    }

    /**
     * Returns the first child of the given type. The AssertionError names the missing type, so a
     * page without it fails here rather than with a NullPointerException later.
     */
    private static <T extends QuizItemView> T item(QuizLayer layer, Class<T> type) {
        for (int i = 0; i < layer.getChildCount(); i++)
            if (type.isInstance(layer.getChildAt(i))) return type.cast(layer.getChildAt(i));
        throw new AssertionError("no " + type.getSimpleName() + " on the page");
    }

    private static McqView2 mcq(QuizLayer layer) {
        return item(layer, McqView2.class);
    }

    /**
     * The item's shown answer is the text of its first TextView child; null means it has none.
     */
    private static String label(QuizItemView view) {
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof TextView) return ((TextView) view.getChildAt(i)).getText().toString();
        return null;
    }

    /** Taps the item, then the choice at index: a single-answer item closes on the first pick. */
    private void choose(McqView2 view, int index) {
        // The tap opens a row of ToggleButtons in choices; index is 0-based, so index 0 is the
        // choice shown as "a".
        view.performClick();
        ViewGroup row = choices.findViewById(R.id.CHOICE_LAYOUT);
        ((ToggleButton) row.getChildAt(index)).performClick();
        assertEquals(0, choices.getChildCount());
    }

    /** Both multiple-choice designs: symbol toggles (McqView2) and labelled options (McqView). */
    @Test
    public void answerIsSavedAndShownAgain() {
        QuizLayer layer = showPage();
        McqView2 view = mcq(layer);
        choose(view, 0);
        assertEquals("a", label(view));
        // The saved answer for the item with Index 1 is the 1-based choice number followed by a
        // comma: index 0 gives "1,".
        assertEquals("1,", AnsweredStore.getInstance(activity).getAnswersByPage(bookId, 1).get(1).quizAnswer);

        McqView options = item(layer, McqView.class);
        options.performClick();
        ViewGroup list = choices.findViewById(R.id.mcq_option_list);
        ((CheckBox) list.getChildAt(1)).performClick();
        // List child 1 is the second custom option, "yes", the one marked answer="Y", so the pick
        // is right and the list closes.
        assertEquals(0, choices.getChildCount());
        assertEquals("yes", label(options));
        assertTrue(options.isAnswerCorrect());

        // A new layer for page 1 shows both saved picks without any tap.
        QuizLayer again = showPage();
        assertEquals("a", label(mcq(again)));
        assertEquals("yes", label(item(again, McqView.class)));
    }

    @Test
    public void checkMarksAnswersAndKeepsTheMarks() {
        McqView2 view = mcq(showPage());
        // Index 2 is "c", while the key Answer="2" is "b", so the pick is wrong; it stays
        // unchecked until the check event.
        choose(view, 2);
        assertFalse(view.isChecked());

        EventBus.post(new ViewerLayout.LayoutFlagB());
        // The check reaches the item through the event bus; idling the main looper lets any posted
        // work run before the state is read.
        ShadowLooper.idleMainLooper();
        assertTrue(view.isChecked());
        assertFalse(view.isAnswerCorrect());
        assertEquals(0, view.getScore());

        // The checked state is saved with the answer, so the rebuilt item starts checked. A new
        // pick is then judged at once: index 1 is "b", which matches and scores 1.
        McqView2 again = mcq(showPage());
        assertTrue(again.isChecked());
        choose(again, 1);
        assertTrue(again.isAnswerCorrect());
        assertEquals(1, again.getScore());
    }

    /** Short answers: one line a blank, any listed alternative, case kept when CaseSensitive. */
    @Test
    public void shortAnswerMatchesEachBlank() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(2);
        ShortAnswerView view = null;
        // Keeps the last ShortAnswerView found; page 2 has only one.
        for (int i = 0; i < layer.getChildCount(); i++)
            if (layer.getChildAt(i) instanceof ShortAnswerView) view = (ShortAnswerView) layer.getChildAt(i);

        // Wrong because CaseSensitive is on and "DEF" equals neither "Def" nor "def".
        type(view, "Abc\nDEF");
        assertFalse(view.isAnswerCorrect());
        // With one line the second blank is empty, so the answer is still wrong.
        type(view, "Abc");
        assertFalse(view.isAnswerCorrect());
        type(view, "Abc\ndef");
        assertTrue(view.isAnswerCorrect());
        // The saved answer is the typed text, line break included.
        assertEquals("Abc\ndef", AnsweredStore.getInstance(activity).getAnswersByPage(bookId, 2).get(2).quizAnswer);
    }

    /** Revealing a key with alternatives submits the first alternative of each blank. */
    @Test
    public void revealedShortAnswerIsRight() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(2);
        ShortAnswerView view = item(layer, ShortAnswerView.class);
        view.select();
        // The answer becomes the first alternative of each blank, "Abc" and "Def", joined by a
        // line break.
        view.deselect(true);
        assertEquals("Abc\nDef", view.getAnswer());
        assertTrue(view.isAnswerCorrect());
    }

    /** A crossword without questions and a quiz without Scorable open, and the quiz scores 0. */
    @Test
    public void quizzesWithoutQuestionsOrScorableOpen() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(3);
        // A crossword with no question children still builds, and it starts unanswered.
        assertFalse(item(layer, CrosswordView.class).isAnswered());
        McqView2 view = mcq(layer);
        choose(view, 1);
        assertTrue(view.isAnswerCorrect());
        // Without Scorable the pick of "b" is still judged right, but it earns no score.
        assertEquals(0, view.getScore());
    }

    /** Crossword: a word typed into its cells is checked case-insensitively and kept. */
    @Test
    public void crosswordWordIsCheckedAndKept() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(2);
        CrosswordView crossword = item(layer, CrosswordView.class);
        // "cat" typed into the first cell fills the across word from that cell, so the second cell
        // shows "a".
        type(firstRow(crossword).getChildAt(0), "cat");
        assertEquals("a", ((TextView) firstRow(crossword).getChildAt(1)).getText().toString());

        EventBus.post(new ViewerLayout.LayoutFlagB());
        // The key is "CAT" and the cells hold lower case, yet the check passes.
        assertTrue(crossword.isAnswerCorrect());

        QuizLayer again = newLayer();
        again.setPageNumber(2);
        // The rebuilt crossword shows the saved word: the third cell holds "t".
        assertEquals("t", ((TextView) firstRow(item(again, CrosswordView.class)).getChildAt(2)).getText().toString());
    }

    /** Dot sequence: a chain from the first dot in the order the Answers give is right, and it is kept. */
    @Test
    public void dotSequenceIsCheckedAndKept() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(2);
        DotMatchView2 sequence = item(layer, DotMatchView2.class);
        dot(sequence, 1).performClick();
        dot(sequence, 2).performClick();
        dot(sequence, 3).performClick();
        // Order 1, 2, 3 differs from the order the Answers give, 1, 3, 2.
        assertFalse(sequence.isAnswerCorrect());
        // Tapping the first dot again drops the chain after it.
        dot(sequence, 1).performClick();
        dot(sequence, 3).performClick();
        dot(sequence, 2).performClick();
        assertTrue(sequence.isAnswerCorrect());

        QuizLayer again = newLayer();
        again.setPageNumber(2);
        // The rebuilt sequence item reports the saved chain as right with no taps.
        assertTrue(item(again, DotMatchView2.class).isAnswerCorrect());
    }

    /** Line matching: a line dragged from a start dot to its end dot is right, and it is kept. */
    @Test
    public void matchingLineIsCheckedAndKept() {
        QuizLayer layer = newLayer();
        layer.setPageNumber(2);
        DotMatchView matching = item(layer, DotMatchView.class);
        assertFalse(matching.isAnswerCorrect());
        View start = null;
        // Keeps the last MatchDotView found; the cdq has a single start dot.
        for (int i = 0; i < matching.getChildCount(); i++)
            if (matching.getChildAt(i) instanceof MatchDotView) start = matching.getChildAt(i);
        // From the start dot's centre at (310,20) to the end dot's centre at (510,20).
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Event coordinates are local to the start dot, whose top left is 300,10. So DOWN at 10,10
        // and UP at 210,10 land on the two centres, and the MOVE gives the drag a point between
        // them.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 10, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 210, 10, 0));
        assertTrue(matching.isAnswerCorrect());

        QuizLayer again = newLayer();
        again.setPageNumber(2);
        assertTrue(item(again, DotMatchView.class).isAnswerCorrect());
    }

    /**
     * Finds a dot by its XML Index, not by child order.
     */
    private static SequenceDotView dot(ViewGroup quiz, int index) {
        for (int i = 0; i < quiz.getChildCount(); i++)
            if (quiz.getChildAt(i) instanceof SequenceDotView && ((SequenceDotView) quiz.getChildAt(i)).getIndex() == index)
                return (SequenceDotView) quiz.getChildAt(i);
        throw new AssertionError("no dot " + index);
    }

    /**
     * Returns the first row of the grid's TableLayout, whose children are the cells in column
     * order.
     */
    private static ViewGroup firstRow(CrosswordView crossword) {
        for (int i = 0; i < crossword.getChildCount(); i++)
            if (crossword.getChildAt(i) instanceof TableLayout)
                return (ViewGroup) ((TableLayout) crossword.getChildAt(i)).getChildAt(0);
        throw new AssertionError("no grid");
    }

    private void type(View view, String text) {
        // The tap opens the input panel in the activity. The text is set in its answer field and
        // sent with the reveal_button control, and the looper is idled so that the posted work
        // finishes.
        view.performClick();
        ViewGroup input = activity.findViewById(R.id.quiz_input);
        ((EditText) input.findViewById(R.id.answer_input)).setText(text);
        input.findViewById(R.id.reveal_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void revealShowsTheKeyOnWrongAnswers() {
        // The focus screen shows the page's quizzes, then its reveal buttons.
        FocusPage focus = new FocusPage(1f);
        focus.width = 768;
        focus.height = 1024;
        QuizLayer layer = newLayer();
        // Page 1 is built for a focus screen 768 by 1024 at scale 1f, before any pick is made.
        layer.showPageWithFocus(1, focus);
        // A wrong pick, "a", gives the reveal something to replace.
        choose(mcq(layer), 0);
        layer.loadFocusPage(focus);
        RevealButton reveal = null;
        for (int i = 0; i < layer.getChildCount(); i++)
            if (layer.getChildAt(i) instanceof RevealButton) reveal = (RevealButton) layer.getChildAt(i);
        assertNotNull(reveal);

        reveal.performClick();
        McqView2 view = mcq(layer);
        // The reveal swaps in the key "b", saves it as "2,", and hides its own button.
        assertEquals("b", label(view));
        assertTrue(view.isAnswerCorrect());
        assertEquals(View.GONE, reveal.getVisibility());
        assertEquals("2,", AnsweredStore.getInstance(activity).getAnswersByPage(bookId, 1).get(1).quizAnswer);
    }
}
