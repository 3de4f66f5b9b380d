/*
 * From the login screen, opens find-id and submits an address with no account, which must raise
 * the failure toast. Then it submits reader1's address. That must raise the sent toast, finish the
 * screen, and leave the id text in the server's outbox.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsalin.AppDriver;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindIdActivityTest {

    @Test
    public void findIdMailsItToTheAccountsAddress() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.launch();
            app.click(R.id.auth_login_find_id);
            FindIdActivity find = app.waitForScreen(FindIdActivity.class);

            app.type(R.id.auth_find_id_email, "nobody@example.com");
            app.click(R.id.auth_find_id_submit);
            // No account has this address, so the server is expected to refuse.
            app.waitFor("refusal", () -> find.getString(R.string.alert_send_id_failed).equals(ShadowToast.getTextOfLatestToast()));

            app.type(R.id.auth_find_id_email, "reader1@example.com");
            app.click(R.id.auth_find_id_submit);
            app.waitFor("mail sent", () -> find.getString(R.string.auth_guide_find_id_email_sent).equals(ShadowToast.getTextOfLatestToast()));
            // The screen finished after sending, and the sync run by waitFor destroyed it.
            assertTrue(find.isDestroyed());
            assertEquals("Your id is reader1", app.lastMessageTo("reader1@example.com"));
        }
    }
}
