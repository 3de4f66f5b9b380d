/*
 * Opens the customer-service screen in the two ways the bookshelf offers: the navigation drawer on
 * a phone and the footer's more menu on a tablet. The phone run also checks the screen's contents
 * and that its back button returns to the shelf.
 */
package com.belsalin.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CSActivityTest {

    /** The drawer's third entry opens the customer-service screen with the contact and this device's model. */
    @Test
    public void customerServiceFromTheDrawer() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookshelfActivity shelf = app.signIn();
            // Entry index 2 is the third entry, counted from zero, and the drawer's list holds
            // three rows.
            app.openDrawerEntry(shelf, 2);
            assertEquals(3, ((RecyclerView) shelf.findViewById(R.id.nav_view)).getChildCount());
            CSActivity cs = app.waitForScreen(CSActivity.class);
            // The device field must contain this device's Build.MODEL, and the phone number field
            // must not be empty.
            assertTrue(((TextView) cs.findViewById(R.id.cs_device_content)).getText().toString().contains(Build.MODEL));
            assertTrue(((TextView) cs.findViewById(R.id.cs_phone_number)).getText().length() > 0);

            app.click(R.id.cs_back);
            // Back finishes the screen, which leaves the shelf on top.
            assertEquals(shelf, app.top());
        }
    }

    /** On a tablet the footer's "more" menu opens it. */
    @Test
    @Config(qualifiers = "large")
    public void customerServiceFromTheMoreMenu() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.signIn();
            app.click(R.id.footer_more);
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // Item 1, the second row of the popup menu, is the one that opens customer service.
            menu.performItemClick(null, 1, 1);
            app.waitForScreen(CSActivity.class);
        }
    }
}
