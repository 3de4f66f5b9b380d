/*
 * Covers the word book opened from the bookshelf footer. It checks the list and its sort orders,
 * searching a new word and adding it, a saved word's dictionary page and example sentences,
 * memorising, and deleting with confirmation. Every change is checked both on screen and in the
 * stub server's account. The large qualifier is required because the footer holding the words
 * button only appears on larger screens.
 */
package com.belsalin.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.google.gson.JsonElement;
import com.taldaro.brc.R;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The bookshelf shows its footer (with the words button) on screens larger than normal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class WordActivityTest {

    /** The words the list shows, top to bottom. */
    private static List<String> shown(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.word_list);
        // Without measure and layout the RecyclerView has no child rows. The 4000-pixel height
        // fits every word of these short lists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row of the word list is itself the TextView.
            words.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return words;
    }

    /** The server's words of the account: word=memory. */
    private static List<String> serverWords(AppDriver app) throws Exception {
        List<String> words = new ArrayList<>();
        for (JsonElement w : app.account("reader1").getAsJsonArray("words")) {
            // Entries read like "apple=0", kept in the server's order, so one list comparison
            // checks both the words and their memory flags.
            words.add(w.getAsJsonObject().get("word").getAsString() + "=" + w.getAsJsonObject().get("memory").getAsInt());
        }
        return words;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The dictionary page the detail screen loads once the dictionary has the word. */
    private static String page(AppDriver app, Activity detail) throws InterruptedException {
        WebView view = detail.findViewById(R.id.word_definition);
        // The WebView loads only after the dictionary lookup finishes, so this waits for a URL to
        // have been loaded.
        app.waitFor("dictionary page", () -> shadowOf(view).getLastLoadedUrl() != null);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void wordListSearchDetailMemoriseAndRemove() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.signIn();
            app.click(R.id.footer_words);
            WordActivity words = app.waitForScreen(WordActivity.class);
            // Polls for two rows, because the words arrive after the screen opens.
            app.waitFor("words", () -> shown(words).size() == 2);
            assertEquals(List.of("apple", "seed"), shown(words));
            // The filter label carries the count: here one memorised word, seed.
            assertEquals("Memorised (1)", text(words, R.id.word_filter_memorized));

            // Search a word that is not in the list: the dictionary knows it, its page opens and it is added.
            app.click(R.id.word_search_button);
            app.type(R.id.word_searcher_input, "box");
            // Submitting a word that is not in the list opens its detail screen with the
            // dictionary page.
            app.click(R.id.word_searcher_submit);
            WordDetailActivity box = app.waitForScreen(WordDetailActivity.class);
            // The page URL is the dictionary's search URL with the word as the q parameter.
            assertEquals("http://127.0.0.1:18083/search/html?q=box", page(app, box));
            app.click(R.id.word_detail_add);
            app.waitFor("word added", () -> app.top() == words);
            // The server appends the new word at the end, unmemorised.
            assertEquals(List.of("apple=0", "seed=1", "box=0"), serverWords(app));
            // The list shows newest first, unlike the server's order.
            assertEquals(List.of("box", "apple", "seed"), shown(words)); // newest first

            app.click(R.id.word_sort_alphabetical);
            // The alphabetical sort moves box between apple and seed.
            assertEquals(List.of("apple", "box", "seed"), shown(words));

            // A saved word's detail: its dictionary page, example sentences from the books, the memorised mark.
            ((RecyclerView) words.findViewById(R.id.word_list)).getChildAt(0).performClick();
            // After sorting, the first row is "apple".
            WordDetailActivity apple = app.waitForScreen(WordDetailActivity.class);
            assertEquals("apple", text(apple, R.id.word_detail_word));
            // The title names the book the word was saved from.
            assertEquals("From Sam's Day", text(apple, R.id.word_detail_title));
            String page = page(app, apple);
            assertEquals("http://127.0.0.1:18083/search/html?q=apple", page);
            // Fetches the page itself to show the stub dictionary serves real content for it.
            assertTrue(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("a round fruit"));
            app.click(R.id.word_tab_sentence);
            RecyclerView examples = apple.findViewById(R.id.word_sentence_list);
            // Waits until the example list is set up with exactly one sentence.
            app.waitFor("examples", () -> examples.getAdapter() != null && examples.getAdapter().getItemCount() == 1);
            // Lays the example list out by hand so its row exists for the text check.
            examples.measure(0, 0);
            examples.layout(0, 0, 1000, 1000);
            assertEquals("Sam eats an apple.", ((TextView) examples.getChildAt(0).findViewById(R.id.sentence)).getText().toString());
            app.click(R.id.word_detail_memorize);
            // The list screen underneath is refreshed while the detail is still on top, so its
            // count goes from 1 to 2.
            app.waitFor("memorised in the list", () -> "Memorised (2)".equals(text(words, R.id.word_filter_memorized)));
            // Apple is first in the server's list, and its memory is now 1.
            assertEquals("apple=1", serverWords(app).get(0));

            // Remove "seed" from its detail screen, confirming in the dialog.
            app.click(R.id.word_detail_close);
            // With the memorised filter on, only apple and seed are shown, in alphabetical order.
            // Row 1 is therefore seed.
            app.click(R.id.word_filter_memorized);
            assertEquals(List.of("apple", "seed"), shown(words));
            ((RecyclerView) words.findViewById(R.id.word_list)).getChildAt(1).performClick();
            // Waits for seed's detail screen before pressing delete.
            app.waitForScreen(WordDetailActivity.class);
            app.click(R.id.word_detail_delete);
            Dialog confirm = ShadowDialog.getLatestDialog();
            // button_second confirms the delete. Closing the screen returns to the word list.
            confirm.findViewById(R.id.button_second).performClick();
            app.waitFor("word removed", () -> app.top() == words);
            // Seed is gone from the server, and the other two words keep their flags.
            assertEquals(List.of("apple=1", "box=0"), serverWords(app));
            // The memorised filter is still on, so only apple is left.
            assertEquals(List.of("apple"), shown(words));
            // The All count drops from 3 to 2.
            assertEquals("All (2)", text(words, R.id.word_filter_all));
            // The empty view stays hidden because a word is still shown.
            assertTrue(words.findViewById(R.id.word_empty).getVisibility() != android.view.View.VISIBLE);
        }
    }
}
