/*
 * Follows a visitor who has not signed in: from the landing screen into the sample bookshelf, then
 * from its banner to the purchase page and back to login. Entering the sample shelf marks the user
 * as a sample user, and that mark must be gone once the login screen is back.
 */
package com.belsalin.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.AppDriver;
import com.belsalin.auth.LoginActivity;
import com.belsalin.rest.response.dao.User;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleBookshelfActivityTest {

    @Test
    public void previewTheSampleBooksAndThePurchasePage() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // This build's package (com.taldaro.brc) is one of LoginActivity's DEV_PACKAGES: from the launcher its
            // login screen hides the preview. The landing screen that offers it is opened as the app opens it.
            app.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("status", LoginActivity.AuthState.PREVIEW));
            app.click(R.id.auth_landing_preview);
            SampleBookshelfActivity sample = app.waitForScreen(SampleBookshelfActivity.class);
            assertTrue(User.isSampleUser(sample));
            RecyclerView list = sample.findViewById(R.id.sample_list);
            // Three rows arrive from the server: the banner and two sample books.
            app.waitFor("sample books", () -> list.getAdapter().getItemCount() == 3);
            // Exact measure specs fix the list at 480 by 1600, so it lays out its rows as children
            // that can be read.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            // The banner row, then the two books the server marks as samples.
            assertEquals("Sam's Day", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
            assertEquals("The Big Box", ((TextView) list.getChildAt(2).findViewById(R.id.tv_title)).getText().toString());

            // Row 0, the banner, leads to the purchase page.
            list.getChildAt(0).performClick();
            app.waitForScreen(PurchaseActivity.class);
            app.click(R.id.purchase_back_login);
            LoginActivity login = app.waitForScreen(LoginActivity.class);
            // Going back from purchase shows the login form itself rather than the landing screen.
            assertTrue(login.findViewById(R.id.auth_login_layout).isShown());
            assertFalse(User.isSampleUser(login));
        }
    }
}
