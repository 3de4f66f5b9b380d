/*
 * Covers the two ways a session ends: the user confirms logout from the profile, or the server
 * stops accepting the stored key and the app logs out by itself. Both runs sign in through the
 * driver first, end on the login screen and check that UserSession holds no user id. The first run
 * also asks the server directly whether the old key is now refused.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.belsalin.AppDriver;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.brc.R;
import com.taldaro.session.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

    @Test
    public void logOutFromTheProfile() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // The access key is kept before logging out so that the server can be asked about it
            // afterwards.
            String key = UserSession.get(app.logIn("reader1", "reader123"), "access_key");
            app.openProfile();
            app.click(R.id.profile_logout);
            app.waitForScreen(LogoutActivity.class);
            app.click(R.id.btn_positive);

            LoginActivity login = app.waitForScreen(LoginActivity.class);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(UserSession.getUserId(login));
            // userinfo gives null while the call throws, so the wait keeps polling until the
            // server answers 401 for the old key.
            app.waitFor("key dropped", () -> "401".equals(userinfo(app, key)));
        }
    }

    @Test
    public void forcedLogoutWhenTheServerRefusesTheKey() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.logIn("reader1", "reader123");

            // Another device resets the password: the server drops the key, and the stored password no longer works.
            app.call("POST", "password/reset/sms/send", "phone=13800000001");
            // Keeps only the digits of the texted message, and the confirm call takes those digits
            // as the code.
            String code = app.lastMessageTo("13800000001").replaceAll("\\D", "");
            app.call("POST", "password/reset/sms/confirm", "phone=13800000001&code=" + code);
            // The new password is sent already hashed with sha512Hex. Status 200, element 0 of the
            // answer, shows the reset took effect, and with it the key the app holds is dropped.
            assertEquals("200", app.call("POST", "password/reset", "phone=13800000001&password=" + AuthApi.sha512Hex("other789"))[0]);

            // Opening the profile makes the app use the dropped key, and the refusal sends it to
            // the login screen with the notice dialog.
            app.openProfile();
            LoginActivity login = app.waitForScreen(LoginActivity.class);
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(notice).getMessage().toString().startsWith("You have been logged out"));
            assertNull(UserSession.getUserId(login));
        }
    }

    /**
     * Returns the status of the userinfo call for this key as a string, taken from element 0 of
     * the driver's answer, or null if the call throws.
     */
    private static String userinfo(AppDriver app, String key) {
        try {
            return app.call("POST", "auth/userinfo", "accessKey=" + key)[0];
        } catch (Exception e) {
            return null;
        }
    }
}
