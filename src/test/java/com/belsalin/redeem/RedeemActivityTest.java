/*
 * Checks redeeming a code from the drawer, then the bookshelf and the series list that follow. A
 * bad code must be refused with the app's toast. A good one must open the success screen with its
 * title and expiry, add book B004 to the shelf, and leave each series listing its own levels and
 * book counts.
 */
package com.belsalin.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.CategoryActivity;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.taldaro.brc.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {

    /** From the drawer: a wrong code gets the app's message; a good one shows what it unlocked, and its book joins the shelf. */
    @Test
    public void redeemACodeFromTheDrawer() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookshelfActivity shelf = app.signIn();
            // Drawer entry 1 is the one that opens the redeem screen.
            app.openDrawerEntry(shelf, 1);
            RedeemActivity redeem = app.waitForScreen(RedeemActivity.class);

            app.type(R.id.redeem_input, "NO-SUCH-CODE");
            app.click(R.id.redeem_submit);
            // Polls until the latest toast is the "invalid code" message.
            app.waitFor("wrong code refused", () -> redeem.getString(R.string.alert_redeem_code_invalid).equals(ShadowToast.getTextOfLatestToast()));

            // The surrounding spaces and lower case are deliberate: the test expects this padded
            // form of the code to be accepted.
            app.type(R.id.redeem_input, "  good-2026 ");
            app.click(R.id.redeem_submit);
            RedeemSuccessActivity success = app.waitForScreen(RedeemSuccessActivity.class);
            assertEquals("Sam and Friends: The Big Box", ((TextView) success.findViewById(R.id.redeem_success_title)).getText().toString());
            // The expiry row reads "Expires" once, then the date.
            ViewGroup row = success.findViewById(R.id.redeem_success_expired);
            StringBuilder expiry = new StringBuilder();
            // Joins each child's text with '|', so the regex can count the children.
            for (int i = 0; i < row.getChildCount(); i++) expiry.append(((TextView) row.getChildAt(i)).getText()).append('|');
            // The pattern allows exactly one child holding "Expires" and a yyyy-mm-dd date. Two
            // children, or a repeated label, do not match.
            assertTrue(expiry.toString(), expiry.toString().matches("Expires \\d{4}-\\d{2}-\\d{2}\\|"));

            app.click(R.id.redeem_show_bookshelf);
            RecyclerView list = shelf.findViewById(R.id.bookshelf);
            // Both conditions must hold: the shelf is back on top and its adapter has picked up
            // the newly unlocked book.
            app.waitFor("new book on the shelf", () -> app.top() == shelf && ((BookshelfAdapter) list.getAdapter()).findBookById("B004") != null);

            // Each series lists its own levels, each with its own books.
            app.click(R.id.header_all);
            // The series screen is an expandable list. Its groups are Series and its children are
            // Level.
            ExpandableListAdapter series = ((ExpandableListView) app.waitForScreen(CategoryActivity.class).findViewById(R.id.list_category)).getExpandableListAdapter();
            List<String> levels = new ArrayList<>();
            for (int g = 0; g < series.getGroupCount(); g++) {
                for (int c = 0; c < series.getChildrenCount(g); c++) {
                    Level level = (Level) series.getChild(g, c);
                    // Builds entries such as "Sam and Friends/Level 2 (1)", so a level filed under
                    // the wrong series or with the wrong count does not match.
                    levels.add(((Series) series.getGroup(g)).title + "/" + level.title + " (" + level.count + ")");
                }
            }
            // containsAll allows other levels to appear. Only these two pairings must be present.
            assertTrue(levels.toString(), levels.containsAll(List.of("Sam and Friends/Level 2 (1)", "Nature Readers/Level 2 (1)")));
        }
    }
}
