/*
 * Drives the signed-in app from the bookshelf to the stage chooser and into the note screen, then
 * checks what that screen shows. It checks the stage marks, the tab labels, the keyword rows, the
 * empty recordings tab and the word list, and it follows a word into its detail screen. The two
 * public static helpers, rows and openStageChooser, are also used by RecordingActivityTest, so
 * changing them affects both tests.
 */
package com.belsalin.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.ActivityLauncher;
import com.belsalin.AppDriver;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.StageChooser;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.words.WordDetailActivity;
import com.taldaro.brc.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

    /** The texts of one view id in each row of a list. */
    public static List<String> rows(RecyclerView list, int id) {
        // A RecyclerView creates no child rows until it is measured and laid out, and here nothing
        // else lays it out. The 4000-pixel height is tall enough for every row of these short
        // lists to be bound, so getChildCount covers the whole list.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // An id of 0 means each row is itself the TextView, as in the word list; any other id
            // is looked up inside the row.
            TextView text = id == 0 ? (TextView) list.getChildAt(i) : list.getChildAt(i).findViewById(id);
            // Rows without the view are skipped, so in a list that mixes row kinds each call
            // collects one kind only. For example, the keyword list's word headers and sentence
            // rows give two separate lists.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Opens the stage chooser of "Sam's Day" (B001) as a tap on the downloaded book on the shelf does
     * (BookViewHolder.openBook); the book itself is not downloaded, the note and recording screens read the server.
     */
    public static StageChooser openStageChooser(AppDriver app, BookshelfActivity shelf) throws InterruptedException {
        // Takes the Book object the shelf's adapter holds rather than building a new one. Any
        // field the test changed on it, such as s1c, therefore reaches the stage chooser.
        Book book = ((BookshelfAdapter) ((RecyclerView) shelf.findViewById(R.id.bookshelf)).getAdapter()).findBookById("B001");
        ActivityLauncher.openStageChooser(shelf, book, BookshelfActivity.class.getName());
        // Blocks until the launched chooser is the screen on top, then returns that instance so
        // callers can compare it with app.top() later.
        return app.waitForScreen(StageChooser.class);
    }

    private static int markColour(NoteActivity note, int id) {
        // The background is read through getCurrent, the drawable for the view's present state.
        // The cast assumes that state's drawable is a plain colour.
        return ((ColorDrawable) note.findViewById(id).getBackground().getCurrent()).getColor();
    }

    @Test
    public void noteShowsKeywordsRecordingsAndWords() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookshelfActivity shelf = app.signIn();
            // The shelf's book with its first stage done: that stage's mark looks unlike the others.
            ((BookshelfAdapter) ((RecyclerView) shelf.findViewById(R.id.bookshelf)).getAdapter()).findBookById("B001").s1c = 1;
            openStageChooser(app, shelf);
            app.click(R.id.mdr_read_note);
            NoteActivity note = app.waitForScreen(NoteActivity.class);
            // Waits for the warm-up mark to be selected, which shows the stage marks are bound,
            // before their colours are compared.
            app.waitFor("stage marks", () -> note.findViewById(R.id.mdr_warm_up).isSelected());
            // Stage 1 is done (s1c = 1) and stage 2 is not, so their colours must differ.
            assertNotEquals(markColour(note, R.id.mdr_warm_up), markColour(note, R.id.mdr_listen_up));
            // On a normal-size screen each tab label shows whole, on one line.
            for (int tab : new int[]{R.id.note_tab_keywords, R.id.note_tab_words, R.id.note_tab_recordings}) {
                // A line count of 1 fails as soon as a label wraps.
                assertEquals(1, ((TextView) note.findViewById(tab)).getLineCount());
            }

            // Keywords in word order: a header row with the word, then its sentence.
            RecyclerView keywords = note.findViewById(R.id.note_keywords);
            // The keywords arrive after the screen opens, and the adapter is only set once they
            // have arrived.
            app.waitFor("keywords", () -> keywords.getAdapter() != null);
            assertEquals(List.of("apple", "sun", "wake"), rows(keywords, R.id.word));
            assertEquals(List.of("Sam eats an apple.", "The sun is up.", "Sam wakes up."), rows(keywords, R.id.sentence));
            assertEquals("Sam's Day", ((TextView) note.findViewById(R.id.tv_title)).getText().toString());

            // No recordings yet.
            app.click(R.id.note_tab_recordings);
            assertEquals(View.VISIBLE, note.findViewById(R.id.record_empty).getVisibility());

            // Words of this book; one opens its detail.
            app.click(R.id.note_tab_words);
            RecyclerView words = note.findViewById(R.id.note_words);
            app.waitFor("words", () -> words.getAdapter() != null);
            // An id of 0 is used because each word row is a bare TextView.
            assertEquals(List.of("apple"), rows(words, 0));
            // Clicking the first laid-out row, "apple", must open the detail screen for that word.
            words.getChildAt(0).performClick();
            WordDetailActivity detail = app.waitForScreen(WordDetailActivity.class);
            assertEquals("apple", ((TextView) detail.findViewById(R.id.word_detail_word)).getText().toString());
        }
    }
}
