/*
 * Checks the bookshelf's sorting, its list and grid views and its series filter, once with the
 * tablet layout and once with the phone layout, which reach the same choices through different
 * controls. Both runs sign in to a shelf of two owned books plus one expired book that shows only
 * through the series filter. Popup contents are read straight from the latest popup window. List
 * rows are read only after an explicit measure and layout.
 */
package com.belsalin.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookshelfActivityTest {

    /**
     * Gives the title at a position in the adapter's current order, not from an on-screen row.
     */
    private static String titleAt(RecyclerView list, int position) {
        return ((BookshelfAdapter) list.getAdapter()).getBookAt(position).title;
    }

    /** On a tablet: the owned books, the sort options, list and grid, and the series popup with the expired books. */
    @Test
    @Config(qualifiers = "large")
    public void shelfSortsSwitchesViewAndGreysExpiredBooks() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookshelfActivity shelf = app.signIn();
            RecyclerView list = shelf.findViewById(R.id.bookshelf);
            // At first the list holds only the two owned books that have not expired.
            assertEquals(2, list.getAdapter().getItemCount());

            // Sort by series: "Sam and Friends" (B001) before "Nature Readers" (B002); latest read first: B002.
            app.click(R.id.header_sort_by_series);
            assertEquals("Sam's Day", titleAt(list, 0));
            app.click(R.id.header_sort_by_latest);
            assertEquals("The Little Seed", titleAt(list, 0));

            app.click(R.id.header_view_type);
            // The view-type button swaps in a GridLayoutManager.
            assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

            // The series popup lists all books, both series and the expired books.
            app.click(R.id.header_all);
            // With the large qualifier this button opens a PopupWindow. In the phone test the same
            // id opens CategoryActivity instead.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ExpandableListView series = (ExpandableListView) popup.getContentView();
            // The four groups are the ones the comment above lists, and position 3, the last of
            // them, holds the expired books.
            assertEquals(4, series.getExpandableListAdapter().getGroupCount());
            series.performItemClick(null, 3, 3);
            // Idling the main looper lets the work posted by the filter run before the count is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getItemCount());
            Book expired = ((BookshelfAdapter) list.getAdapter()).getBookAt(0);
            assertEquals("Rain", expired.title);

            // The expired book is greyed and does not open.
            list.measure(0, 0);
            // Measuring and laying out by hand makes the RecyclerView bind its first row, so the
            // cover view can be read.
            list.layout(0, 0, 1000, 2000);
            ImageView cover = list.getChildAt(0).findViewById(R.id.iv_book_cover);
            // The greying shows as a colour filter on the cover.
            assertNotNull(cover.getColorFilter());
            list.getChildAt(0).performClick();
            assertEquals(shelf.getString(R.string.alert_book_expired), ShadowToast.getTextOfLatestToast());
            // sync returning the shelf shows that the tap on the expired book opened no other
            // screen.
            assertEquals(shelf, app.sync());
        }
    }

    /** On a phone: the tool bar's sort popup switches to the grid and sorts; the category screen picks a series. */
    @Test
    public void phoneSortPopupAndCategoryScreen() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookshelfActivity shelf = app.signIn();
            RecyclerView list = shelf.findViewById(R.id.bookshelf);

            app.click(R.id.header_sort_select);
            // On a phone, the sort button opens a popup whose content is a RecyclerView of
            // options. It is laid out by hand so that its rows exist as children.
            RecyclerView options = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            options.measure(0, 0);
            options.layout(0, 0, 600, 1200);
            // Option row 1 switches the list to the grid.
            options.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
            // Option row 5 sorts so that Sam's Day comes first, the same order the tablet test
            // gets from the series sort.
            options.getChildAt(5).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Sam's Day", titleAt(list, 0));

            app.click(R.id.header_all);
            CategoryActivity category = app.waitForScreen(CategoryActivity.class);
            ExpandableListView series = category.findViewById(R.id.list_category);
            // "Nature Readers" holds two levels: B002's level 2 is owned, so it is the one shown.
            series.performItemClick(null, 2, 2);
            // The click at position 2 expands that group, so position 3 is then its first child
            // row. Picking that row returns to the shelf filtered to the series.
            series.performItemClick(null, 3, 3);
            app.waitForScreen(BookshelfActivity.class);
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("The Little Seed", titleAt(list, 0));
            // The header button's label now starts with the chosen series.
            assertTrue(((TextView) shelf.findViewById(R.id.header_all)).getText().toString().startsWith("Nature Readers"));
        }
    }
}
