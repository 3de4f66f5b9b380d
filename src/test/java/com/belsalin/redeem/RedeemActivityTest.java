package com.belsalin.redeem;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.taldaro.brc.R;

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
            RecyclerView drawer = shelf.findViewById(R.id.nav_view);
            drawer.measure(0, 0);
            drawer.layout(0, 0, 600, 1000);
            drawer.getChildAt(1).performClick();
            RedeemActivity redeem = app.waitForScreen(RedeemActivity.class);

            app.type(R.id.redeem_input, "NO-SUCH-CODE");
            app.click(R.id.redeem_submit);
            app.waitFor("wrong code refused", () -> redeem.getString(R.string.alert_redeem_code_invalid).equals(ShadowToast.getTextOfLatestToast()));

            app.type(R.id.redeem_input, "GOOD-2026");
            app.click(R.id.redeem_submit);
            RedeemSuccessActivity success = app.waitForScreen(RedeemSuccessActivity.class);
            assertEquals("Sam and Friends: The Big Box", ((TextView) success.findViewById(R.id.redeem_success_title)).getText().toString());

            app.click(R.id.redeem_show_bookshelf);
            RecyclerView list = shelf.findViewById(R.id.bookshelf);
            app.waitFor("new book on the shelf", () -> app.top() == shelf && ((BookshelfAdapter) list.getAdapter()).findBookById("B004") != null);
        }
    }
}
