/*
 * Registers a new account from the login screen's register link and checks what reaches the
 * server. The form is filled first, and then the phone is confirmed with the texted code. The
 * birthday and city are chosen next, and the agreement box is ticked before submit. Success is
 * shown by the bookshelf screen, after which the server's account is read to compare the name,
 * area, birth year and stored password.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belsalin.AppDriver;
import com.belsalin.auth.popup.SearchCityActivity;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.sync.word.AuthApi;
import com.google.gson.JsonObject;
import com.taldaro.brc.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registerWithCitySearchAndBirthdayPicker() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.launch();
            app.click(R.id.auth_login_send_register);
            RegisterActivity register = app.waitForScreen(RegisterActivity.class);

            app.type(R.id.auth_reg_id, "newkid");
            app.type(R.id.auth_reg_student_name, "New Kid");
            app.type(R.id.auth_reg_password, "secret99");
            app.type(R.id.auth_reg_password_confirm, "secret99");
            app.type(R.id.auth_reg_email, "newkid@example.com");
            app.type(R.id.auth_reg_phone_number, "13900000002");

            // The code the server texts to the phone.
            app.click(R.id.auth_reg_authenticate_number_request);
            // message returns null while nothing has been sent to that number, so the wait polls
            // until the text arrives.
            app.waitFor("sms", () -> message(app, "13900000002") != null);
            // Only the digits of the text are typed in as the code.
            app.type(R.id.auth_reg_auth_code, message(app, "13900000002").replaceAll("\\D", ""));
            app.click(R.id.auth_reg_authenticate_code_check);
            // Once the code is confirmed, the phone field stops taking focus, and that is the
            // signal the wait looks for.
            app.waitFor("code confirmed", () -> !register.findViewById(R.id.auth_reg_phone_number).isFocusable());

            // Birthday: the year/month picker.
            app.click(R.id.auth_reg_year);
            Dialog picker = ShadowDialog.getLatestDialog();
            ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(2014);
            ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(3);
            picker.findViewById(R.id.confirm).performClick();
            // The year label is the auth_year string formatted with the picked year. Month 3 is
            // set as well, but only the year is checked, both here and on the server.
            assertEquals(register.getString(R.string.auth_year, 2014), ((TextView) register.findViewById(R.id.auth_reg_year)).getText().toString());

            // City: the search screen, for a result.
            app.click(R.id.auth_reg_search_city);
            SearchCityActivity search = app.waitForScreen(SearchCityActivity.class);
            app.type(R.id.auth_search_city_name, "Guangdong");
            app.click(R.id.auth_search_city);
            app.waitFor("cities", () -> search.findViewById(R.id.city_list_select) != null);
            app.click(R.id.city_list_select);
            app.waitForScreen(RegisterActivity.class);
            // The city arrives as the search screen's result and must be delivered before its
            // label is read.
            app.deliverResult(register, search);
            assertEquals("Guangdong", ((TextView) register.findViewById(R.id.auth_reg_city)).getText().toString());

            ((CheckBox) register.findViewById(R.id.auth_agree_all)).setChecked(true);
            // Submit comes after the agreement box is ticked, and a successful registration lands
            // straight on the bookshelf.
            app.click(R.id.auth_reg_submit);
            app.waitForScreen(BookshelfActivity.class);

            JsonObject account = app.account("newkid");
            assertEquals("New Kid", account.get("name").getAsString());
            // The Guangdong pick is stored as a number in area.
            assertEquals(3, account.get("area").getAsInt());
            Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            birthday.setTimeInMillis(account.get("birthday").getAsLong());
            assertEquals(2014, birthday.get(Calendar.YEAR));
            // The server keeps the sha512Hex of the typed password rather than the password
            // itself.
            assertEquals(AuthApi.sha512Hex("secret99"), account.get("password").getAsString());
        }
    }

    /**
     * Returns the last text sent to the number, or null while lastMessageTo throws, so callers can
     * poll with it.
     */
    private static String message(AppDriver app, String to) {
        try {
            return app.lastMessageTo(to);
        } catch (Exception e) {
            return null;
        }
    }
}
