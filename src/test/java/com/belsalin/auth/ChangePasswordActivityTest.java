/*
 * Logs in as reader1, opens the profile, and submits a password change twice. The first attempt
 * uses a wrong current password and must raise the mismatch toast. The second uses the right one
 * and must return to the profile with the done toast. Afterwards the server's account and the
 * session both hold the SHA-512 hex of the new password.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;

import com.belsalin.AppDriver;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.brc.R;
import com.taldaro.session.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.logIn("reader1", "reader123");
            ProfileActivity profile = app.openProfile();
            app.click(R.id.profile_change_password);
            ChangePasswordActivity change = app.waitForScreen(ChangePasswordActivity.class);

            // Not reader1's password, so the server is expected to refuse the change.
            app.type(R.id.change_password_org, "notmine99");
            app.type(R.id.change_password_new, "better456");
            app.type(R.id.change_password_confirm, "better456");
            app.click(R.id.change_password_submit);
            app.waitFor("refusal", () -> change.getString(R.string.alert_change_password_unmatched).equals(ShadowToast.getTextOfLatestToast()));

            // Only the current password is retyped; the new and confirm fields keep their values.
            app.type(R.id.change_password_org, "reader123");
            app.click(R.id.change_password_submit);
            // The change screen finishes on success, and sync destroys it, leaving the profile on
            // top.
            app.waitForScreen(ProfileActivity.class);
            assertEquals(change.getString(R.string.auth_guide_password_change_complete), ShadowToast.getTextOfLatestToast());
            // Checks the data folder directly, where the server keeps the hash rather than the
            // password itself.
            assertEquals(AuthApi.sha512Hex("better456"), app.account("reader1").get("password").getAsString());
            assertEquals(AuthApi.sha512Hex("better456"), UserSession.get(profile, "password"));
        }
    }
}
