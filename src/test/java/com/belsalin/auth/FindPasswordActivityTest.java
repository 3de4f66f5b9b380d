/*
 * Resets reader1's password by phone. The id is typed on the login screen and must carry over to
 * the find-password screen. A code is requested for the phone number. The digits of the SMS that
 * lands in the server's outbox are entered as the code. The new password is then set, and the
 * finish step must appear with the server storing its SHA-512 hex.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belsalin.AppDriver;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.brc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

    @Test
    public void resetThePasswordWithTheCodeSentToThePhone() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.launch();
            app.type(R.id.auth_login_id, "reader1");
            app.click(R.id.auth_login_find_password);
            FindPasswordActivity find = app.waitForScreen(FindPasswordActivity.class);
            // The id typed on the login screen is passed along to this screen.
            assertEquals("reader1", ((TextView) find.findViewById(R.id.auth_find_password_id)).getText().toString());

            app.click(R.id.select_phone);
            app.type(R.id.auth_find_password_phone_input, "13800000001");
            app.click(R.id.auth_find_password_submit);
            // Asks the server for the code, which it writes to its outbox as an SMS to this
            // number.
            app.click(R.id.auth_find_password_req_confirm_number);
            app.waitFor("sms", () -> message(app) != null);

            // Every non-digit is stripped, so this works only while the code is the only number in
            // the message.
            app.type(R.id.auth_find_password_confirm_number_input, message(app).replaceAll("\\D", ""));
            app.click(R.id.auth_find_password_submit);
            // A correct code swaps the form for the reset step.
            app.waitFor("reset step", () -> find.findViewById(R.id.auth_phone_reset_layout).isShown());

            app.type(R.id.auth_change_password_new, "fresh123");
            app.type(R.id.auth_change_password_confirm, "fresh123");
            app.click(R.id.auth_find_password_submit);
            // The finish step shows only after the server has accepted the new password.
            app.waitFor("finish step", () -> find.findViewById(R.id.auth_phone_finish_layout).isShown());
            assertEquals(AuthApi.sha512Hex("fresh123"), app.account("reader1").get("password").getAsString());
        }
    }

    /**
     * Read errors count as no message yet, so waitFor keeps polling instead of failing.
     */
    private static String message(AppDriver app) {
        try {
            return app.lastMessageTo("13800000001");
        } catch (Exception e) {
            return null;
        }
    }
}
