/*
 * Drives the viewer for sample book B001 through an AppDriver session. Each test opens the book
 * with BookReadingTest.openBook, presses page-bar and tool-bar controls by id, then checks the
 * pager position, widget state or stored data. Pager positions are 0-based while the page field
 * takes 1-based numbers, so typing "5" leads to item 4. After clicks that change pages, idle runs
 * the main looper for a second, so posted work finishes before the assertions. The item and stroke
 * helpers come from BookQuizTest.
 */
package com.taldaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belsalin.AppDriver;
import com.taldaro.database.BookmarkStore;
import com.taldaro.database.Note;
import com.taldaro.database.NoteDao;
import com.taldaro.viewer.answer.ExerciseButton;
import com.taldaro.viewer.answer.FocusButton;
import com.taldaro.viewer.focus.FocusActivity;
import com.taldaro.viewer.layer.LayerButton;
import com.taldaro.viewer.main.adapter.PageAdapter;
import com.taldaro.viewer.media.TextNoteView;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.audio.AudioFragment;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The viewer's page bar and tool bar, from the app's start with the sample book B001. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class BookMenuTest {

    /**
     * Returns the pager's current item, a 0-based index.
     */
    private static int page(BookActivity viewer) {
        return BookReadingTest.pager(viewer).getCurrentItem();
    }

    private static void idle() {
        // Advances the paused main looper by one second of clock time, running whatever the viewer
        // posted within that time, including delayed page switches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types a page number (1-based) into the page bar's field. */
    private static void goToPage(AppDriver app, String number) {
        // Opens the page bar first, where the jump field and its Go button are.
        app.click(R.id.page_menu_button);
        app.type(R.id.page_jump_input, number);
        app.click(R.id.page_jump_go);
        idle();
    }

    /** A layer of the page shown. */
    private static ViewGroup layer(BookActivity viewer, int id) {
        // Looks the layer up by id in the view the adapter reports as current, not in the whole
        // activity, so only the shown page's layer is found.
        return ((PageAdapter) BookReadingTest.pager(viewer).getAdapter()).getCurrentView().findViewById(id);
    }

    /** A bookmarked page is stored for the book, and its box shows checked only on that page. */
    @Test
    public void aPageIsBookmarked() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            // Page 3 typed into the field is pager index 2, which is also the page number the
            // bookmark store records.
            goToPage(app, "3");
            app.click(R.id.function_bookmark_one_page);
            assertTrue(BookmarkStore.getInstance(viewer).existsForPage("B001", 2));
            // The same CheckBox instance is kept while pages change, so its checked state can be
            // seen to follow the page shown.
            CheckBox box = viewer.findViewById(R.id.function_bookmark_one_page);
            goToPage(app, "4");
            assertFalse(box.isChecked());
            // Back returns to the page shown before the last jump, index 2, and the box is checked
            // there again.
            app.click(R.id.page_menu_back);
            idle();
            assertEquals(2, page(viewer));
            assertTrue(box.isChecked());
        }
    }

    /** The page bar's field jumps to a page; a number past the end or not a number stays put. */
    @Test
    public void thePageFieldJumpsAndBackReturns() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            goToPage(app, "5");
            assertEquals(4, page(viewer));
            assertEquals("Page 5", ((TextView) viewer.findViewById(R.id.page_menu_label)).getText().toString());
            // A jump to 11 is refused, as the "x" typed next is. Both leave the pager at index 4
            // with the jump field still showing.
            goToPage(app, "11");
            app.type(R.id.page_jump_input, "x");
            app.click(R.id.page_jump_go);
            assertEquals(4, page(viewer));
            assertTrue(viewer.findViewById(R.id.page_jump).isShown());
            // One Back goes from index 4 straight to index 0, because the refused jumps left no
            // history. With no earlier page left, the Back button is disabled.
            app.click(R.id.page_menu_back);
            idle();
            assertEquals(0, page(viewer));
            assertFalse(viewer.findViewById(R.id.page_menu_back).isEnabled());
        }
    }

    /** The contents list the book's titles; one opens its page. */
    @Test
    public void theContentsOpenAChapter() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            app.click(R.id.function_menu_toc);
            ListView list = viewer.findViewById(R.id.toc_list);
            // B001's contents list has four entries, and the third is "Puzzles".
            assertEquals(4, list.getAdapter().getCount());
            assertEquals("Puzzles", list.getAdapter().getItem(2));
            // performItemClick with a null view passes position 2 and id 2. That entry opens pager
            // index 5, the sixth page.
            list.performItemClick(null, 2, 2);
            idle();
            assertEquals(5, page(viewer));
        }
    }

    /** Search finds the book's text on its pages; a result opens its page. */
    @Test
    public void searchFindsTheTextOfAPage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            app.click(R.id.function_menu_search);
            app.type(R.id.search_input, "PEAR");
            app.click(R.id.search_go);
            ListView list = viewer.findViewById(R.id.search_results);
            assertEquals(1, list.getAdapter().getCount());
            // The message argument shows the actual item text if the prefix check fails. The label
            // is 1-based, so "p. 5" opens pager index 4.
            assertTrue(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(0).toString().startsWith("p. 5: "));
            list.performItemClick(null, 0, 0);
            idle();
            assertEquals(4, page(viewer));
        }
    }

    /** Focus shows the page's focus buttons, which open the focus screen; exercise shows its exercise buttons. */
    @Test
    public void focusAndExerciseButtonsShowOnThePage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            goToPage(app, "3");
            // The exercise button toggles. The first click puts an ExerciseButton into the page's
            // quiz layer, and the second removes it, which item then reports as an AssertionError.
            app.click(R.id.function_menu_exercise);
            BookQuizTest.item(layer(viewer, R.id.QUIZ_SINGLE), ExerciseButton.class);
            app.click(R.id.function_menu_exercise);
            assertThrows(AssertionError.class, () -> BookQuizTest.item(layer(viewer, R.id.QUIZ_SINGLE), ExerciseButton.class));

            goToPage(app, "2");
            app.click(R.id.function_menu_focus);
            // In focus mode, page 2's quiz layer gets a FocusButton; clicking it starts
            // FocusActivity, which waitForScreen hands back.
            BookQuizTest.item(layer(viewer, R.id.QUIZ_SINGLE), FocusButton.class).performClick();
            FocusActivity focus = app.waitForScreen(FocusActivity.class);

            // The page's audio on the area plays in the screen's audio panel, the part of its script read highlighted.
            BookQuizTest.item(focus.findViewById(R.id.linkLayer), LayerButton.class).performClick();
            idle();
            ViewGroup words = focus.findViewById(R.id.karaoke_flow_layout);
            // The first word of the script, with spacing trimmed, heads the flow layout. After a
            // second of playback exactly one word is selected.
            assertEquals("Sam", ((TextView) words.getChildAt(0)).getText().toString().trim());
            int read = 0;
            for (int i = 0; i < words.getChildCount(); i++) if (words.getChildAt(i).isSelected()) read++;
            assertEquals(1, read);
            // The audio panel leaves the Undo/Draw/Clear row free.
            int[] row = new int[2], panel = new int[2];
            focus.findViewById(R.id.draw).getLocationOnScreen(row);
            focus.findViewById(R.id.audioControl).getLocationOnScreen(panel);
            // The panel's top, in screen coordinates, must sit at or below the bottom edge of the
            // Draw button.
            assertTrue(panel[1] >= row[1] + focus.findViewById(R.id.draw).getHeight());
            // Draw lets a pen draw on the area, paging off meanwhile; the drawing is kept for the page, there when the area opens again.
            app.click(R.id.draw);
            BookQuizTest.stroke(BookQuizTest.item(focus.findViewById(R.id.penContainer), PenCanvasView.class), 100);
            ViewPager areas = focus.findViewById(R.id.cropSlider);
            // A synthetic ACTION_DOWN at (10, 10) probes paging: a false return means the
            // ViewPager ignored the touch.
            assertFalse(areas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
            app.click(R.id.draw);
            assertTrue(areas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
            // doneButton leaves the focus screen. The FocusButton is still on page 2's quiz layer,
            // so clicking it again opens a new FocusActivity, whose pen canvas must report the
            // earlier stroke as drawn.
            app.click(R.id.doneButton);
            BookQuizTest.item(layer(viewer, R.id.QUIZ_SINGLE), FocusButton.class).performClick();
            focus = app.waitForScreen(FocusActivity.class);
            assertTrue(BookQuizTest.item(focus.findViewById(R.id.penContainer), PenCanvasView.class).isDrawn());
        }
    }

    /** The note panel puts a sticky note on the page; its text is kept for the page. */
    @Test
    public void aStickyNoteIsWrittenOnThePage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            // The mark menu's sticky tag adds a TextNoteView to the first page's note layer.
            app.click(R.id.function_menu_mark);
            app.click(R.id.note_tag_sticky);
            idle();
            View note = BookQuizTest.item(layer(viewer, R.id.NOTE_SINGLE), TextNoteView.class);
            ((TextView) note.findViewById(R.id.note_edit_text)).setText("Buy apples");
            // Once expand is pressed after the text is set, the text is found in NoteDao under
            // page index 0, the first page.
            note.findViewById(R.id.note_expand).performClick();
            idle();
            List<Note> saved = NoteDao.getInstance(viewer).getNotesForPage("B001", 0);
            assertEquals("Buy apples", saved.get(0).noteText);
        }
    }

    /** Read to me plays each page's audio as the page shows. */
    @Test
    public void readToMePlaysThePageAudio() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = BookReadingTest.openBook(app);
            app.click(R.id.function_menu_read_to_me);
            app.click(R.id.readtome_enable);
            idle();
            // Turning read to me on starts the first page's audio, whose source ends with the
            // book's resource p1.apf; the message shows the real source if it does not.
            assertTrue(AudioFragment.getInstance().getSource(), AudioFragment.getInstance().getSource().endsWith("B001/resource/p1.apf"));
            goToPage(app, "2");
            // Jumping to page 2 switches the source to p2.apf without another tap.
            assertTrue(AudioFragment.getInstance().getSource().endsWith("B001/resource/p2.apf"));
        }
    }
}
