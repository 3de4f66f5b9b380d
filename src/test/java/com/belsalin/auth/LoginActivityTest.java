/*
 * Drives the login screen from a launcher start through three refused attempts and then one
 * accepted one. The steps share the same fields, so the id typed for the empty-password case is
 * still there for the later attempts. Each refusal is checked by the message it leaves, either a
 * toast or the password field's error. The final success is checked by the bookshelf screen and
 * the session values it finds stored.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.BookshelfActivity;
import com.taldaro.brc.R;
import com.taldaro.session.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logInFromTheLauncher() throws Exception {
        try (AppDriver app = new AppDriver()) {
            // launch() starts the app as the launcher would, and the cast holds only because that
            // start lands on the login screen.
            LoginActivity login = (LoginActivity) app.launch();

            // Empty id: the app's own message, no request.
            app.click(R.id.auth_login_submit);
            assertEquals(login.getString(R.string.alert_id_empty), ShadowToast.getTextOfLatestToast());

            // Empty password: the field is marked.
            app.type(R.id.auth_login_id, "reader1");
            app.click(R.id.auth_login_submit);
            assertEquals(login.getString(R.string.auth_invalid_password),
                    String.valueOf(((EditText) login.findViewById(R.id.auth_login_password)).getError()));

            // Wrong password: the server refuses, the app says so and stays.
            app.type(R.id.auth_login_password, "wrongpass");
            app.click(R.id.auth_login_submit);
            app.waitFor("login refused", () -> login.getString(R.string.alert_login_failed).equals(ShadowToast.getTextOfLatestToast()));
            // The login screen is still on top, so a refused login did not navigate anywhere.
            assertEquals(login, app.top());

            app.type(R.id.auth_login_password, "reader123");
            app.click(R.id.auth_login_submit);
            BookshelfActivity shelf = app.waitForScreen(BookshelfActivity.class);
            // Both values are read with the bookshelf screen as context after it has shown, so the
            // login had stored them before handing over.
            assertEquals("reader1", UserSession.get(shelf, "username"));
            assertNotNull(UserSession.get(shelf, "access_key"));
        }
    }
}
