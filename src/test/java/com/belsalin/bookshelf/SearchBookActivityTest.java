/*
 * Types keywords into the search screen reached from the phone tool bar. After each change it
 * reads the results straight from the adapter, with no submit step. Each check follows a new
 * keyword.
 */
package com.belsalin.bookshelf;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchBookActivityTest {

    /** The search button of the phone's tool bar: the owned books whose title, series or level hold the words typed. */
    @Test
    public void searchFindsOwnedBooksByTitleOrSeries() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.signIn();
            app.click(R.id.header_search_book);
            SearchBookActivity search = app.waitForScreen(SearchBookActivity.class);
            RecyclerView results = search.findViewById(R.id.search_list);

            app.type(R.id.search_keyword, "seed");
            // Only one result comes back, since seed occurs only in The Little Seed.
            assertEquals(1, results.getAdapter().getItemCount());
            assertEquals("The Little Seed", ((BookshelfAdapter) results.getAdapter()).getBookAt(0).title);

            // The upper-case words still find the series Sam and Friends, so the matching ignores
            // case.
            app.type(R.id.search_keyword, "SAM AND");
            assertEquals("Sam's Day", ((BookshelfAdapter) results.getAdapter()).getBookAt(0).title);

            // The expired book is not searched.
            app.type(R.id.search_keyword, "rain");
            assertEquals(0, results.getAdapter().getItemCount());
        }
    }
}
