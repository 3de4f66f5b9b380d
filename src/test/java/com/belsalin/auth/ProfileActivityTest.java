/*
 * Walks one signed-in user through viewing and editing the profile: the name, the birthday picker,
 * the city search and a new picture served by the Gallery provider defined here. After submitting,
 * it returns to the bookshelf and checks the drawer header. It then reads the account on the
 * server to confirm that each field arrived, including that the uploaded file matches the picked
 * picture in size. All steps work on one UpdateProfileActivity instance, so both the city result
 * and the picture result must reach it before submit.
 */
package com.belsalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsalin.AppDriver;
import com.belsalin.auth.popup.SearchCityActivity;
import com.belsalin.bookshelf.BookshelfActivity;
import com.google.gson.JsonObject;
import com.taldaro.brc.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /** The phone's gallery (media store) serving the picture the user picks. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared between the test and the provider. openFile hands out this file for every URI, so
         * it must be written before the pick result is delivered.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Ignores both the URI and the requested mode and serves the one picture read-only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile carry data. The table methods answer null or 0, so a query
         * gets no cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void viewAndUpdateTheProfile() throws Exception {
        try (AppDriver app = new AppDriver()) {
            app.logIn("reader1", "reader123");
            ProfileActivity profile = app.openProfile();
            assertTrue(text(profile, R.id.profile_user_id).contains("reader1"));
            // The id shows at once, but the email appears only after the user info comes back from
            // the server, hence the wait.
            app.waitFor("user info", () -> text(profile, R.id.profile_user_email).contains("reader1@example.com"));

            app.click(R.id.profile_edit_profile);
            UpdateProfileActivity update = app.waitForScreen(UpdateProfileActivity.class);
            assertEquals("Mia Reader", text(update, R.id.update_profile_name));
            app.type(R.id.update_profile_name, "Mia Bright");

            app.click(R.id.update_profile_year);
            // The year button opens this dialog. Setting both pickers and pressing confirm is what
            // stores the choice, and month 9 is checked later against the server.
            Dialog picker = ShadowDialog.getLatestDialog();
            ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(2013);
            ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(9);
            picker.findViewById(R.id.confirm).performClick();

            app.click(R.id.update_profile_search_city);
            SearchCityActivity search = app.waitForScreen(SearchCityActivity.class);
            app.type(R.id.auth_search_city_name, "Zhejiang");
            app.click(R.id.auth_search_city);
            app.waitFor("cities", () -> search.findViewById(R.id.city_list_select) != null);
            app.click(R.id.city_list_select);
            app.waitForScreen(UpdateProfileActivity.class);
            // Hands the search screen's result back to the update screen, which fills its city
            // field from it.
            app.deliverResult(update, search);
            assertEquals("Zhejiang", text(update, R.id.update_profile_city));

            // A picture from the gallery (the user allowed storage access).
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The click on item 1, the second row of the dialog that follows, is the gallery
            // choice. Idling the main looper then runs what that click posted, so the pick intent
            // exists before sync.
            app.click(R.id.update_profile_user_image);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            app.sync();
            // The last intent recorded in app.outside is the one the app sent out for the pick.
            Intent pick = app.outside.get(app.outside.size() - 1);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The file needs real image content, so ImageIO writes an 8 by 8 RGB image into it as
            // JPEG.
            Gallery.picture = File.createTempFile("picked", ".jpg");
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", Gallery.picture);
            Robolectric.setupContentProvider(Gallery.class, "media");
            // Delivers a successful pick to the update screen against the intent it sent. Gallery
            // does not read the URI's path.
            shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            // The upload counts as done once the app's change-complete toast is the latest one.
            app.waitFor("picture uploaded", () -> update.getString(R.string.auth_guide_profile_img_change_complete).equals(ShadowToast.getTextOfLatestToast()));

            app.click(R.id.update_profile_submit);
            app.waitForScreen(ProfileActivity.class);
            app.click(R.id.profile_back);
            BookshelfActivity shelf = app.waitForScreen(BookshelfActivity.class);
            assertEquals("Mia Bright", text(shelf, R.id.tv_nav_header_name));

            JsonObject account = app.account("reader1");
            assertEquals("Mia Bright", account.get("name").getAsString());
            // The Zhejiang pick is stored on the server as a number in area, not as text.
            assertEquals(5, account.get("area").getAsInt());
            // The birthday is stored in epoch milliseconds. Read in GMT, the picker's 2013 and 9
            // come back as YEAR 2013 and SEPTEMBER, whose Calendar value is 8, so the picker
            // counts months from 1.
            Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            birthday.setTimeInMillis(account.get("birthday").getAsLong());
            assertEquals(2013, birthday.get(Calendar.YEAR));
            assertEquals(Calendar.SEPTEMBER, birthday.get(Calendar.MONTH));
            String picture = account.get("profile_img").getAsString();
            // The +7 skips the seven characters of /files/, and the rest is resolved under the
            // app's data files directory, so .../files/img/a.jpg becomes files/img/a.jpg. An equal
            // length means the stored upload has the picked file's size, and on failure the
            // message shows the stored path.
            assertTrue(picture, new File(app.data, "files/" + picture.substring(picture.indexOf("/files/") + 7)).length() == Gallery.picture.length());
        }
    }

    /**
     * Returns the current text of the view with this id on the given screen. The view must be a
     * TextView, or the cast fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

