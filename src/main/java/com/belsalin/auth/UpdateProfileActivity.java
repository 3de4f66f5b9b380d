/*
 * A screen for editing the signed-in user's profile: name, email, birth year and month, city and
 * picture. onCreate loads the stored User into the user field and fills the views, edits write
 * into that shared object, and submitProfile validates name and email before sending it through
 * AuthApi. Picture changes go from an options dialog to the camera or gallery, return through
 * onActivityResult, are shrunk when large and then uploaded. Server replies and access-key
 * renewals arrive as bus events on the @Subscribe methods, and each request's LoadingDialog is
 * dismissed by the matching reply handler.
 */
package com.belsalin.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.auth.popup.YearMonthPickerDialog;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.response.dao.User;
import com.belsalin.sync.word.AuthApi;
import com.belsalin.util.BitmapLoader;
import com.belsalin.util.FileUtils2;
import com.taldaro.view.LoadingDialog;
import com.belsalin.view.ProfileView;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;
import com.taldaro.util.ImagePicker;
import com.taldaro.util.PermissionUtils;
import com.taldaro.wrapper.Baskia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Serves as the click listener for every tappable view wired up in onCreate; onClick dispatches by
 * view ID.
 */
public class UpdateProfileActivity extends BaseActivity implements View.OnClickListener {

  /**
   * The codes tag AuthApi requests so onAccessKeyRenewed can tell which call to repeat. They only
   * need to differ from each other within one process, and the offsets stay distinct even if they wrap.
   */
  private static final int profileRequestCode = UpdateProfileActivity.class.hashCode();
  private static final int imageRequestCode = profileRequestCode + 1;
  private static final int deleteRequestCode = profileRequestCode + 2;
  /**
   * Longest allowed edge in pixels. needsResize compares each side against it, and compressImage
   * passes it to the scaled decoder.
   */
  private static final int maxImageSize = 960;

  /**
   * Holds this activity so the anonymous dialog listener can pass it to FileUtils2 and
   * ImagePicker.
   */
  private Context context;
  /**
   * The single User that every edit writes into. It is loaded in onCreate and saved with set()
   * only when a server reply reports success.
   */
  private User user;
  /**
   * The file of the latest camera capture or gallery copy, kept so the camera result and a renewed
   * image upload can find it again.
   */
  private File tempImageFile;

  private EditText nameInput;
  private TextView idText;
  private EditText emailInput;
  private TextView yearText;
  private TextView monthText;
  private TextView cityText;
  private TextView phoneInput;
  private ProfileView profileImageView;
  private LoadingDialog loadingDialog;

  /**
   * The local user shadows the field; both come from User.get. The ID swap and the image URL read
   * the field, so onCreate must assign the field before calling this.
   */
  private void loadProfile() {
    User user = User.get(this);

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
    // Read in GMT so that midnight-UTC values from InputValidator.dateToMillis show the same date
    // in every device zone.
    calendar.setTimeInMillis(user.birthday);

    idText.setText(UserSession.get(this, "username"));
    nameInput.setText(user.name);
    emailInput.setText(user.email);
    cityText.setText(getFirstWord(user.area_name));
    phoneInput.setText(user.phone == null ? "" : user.phone);
    // Hides the phone row completely when the phone is null or "".
    phoneInput.setVisibility(user.phone != null && user.phone.length() > 0 ? View.VISIBLE : View.GONE);

    // When the session username equals the phone number, the login ID is shown instead. The null
    // check stops the comparison for a missing phone.
    if (user.phone != null && UserSession.get(this, "username").equals(user.phone)) {
      idText.setText(this.user.loginid);
    }

    yearText.setText(calendar.get(Calendar.YEAR) + "");
    // Calendar months are zero-based, hence the +1: a birthday stored with month 5 displays as 6.
    monthText.setText(calendar.get(Calendar.MONTH) + 1 + "");

    // load profile image
    Baskia.loadImage(this, profileImageView, this.user.profile_img, R.drawable.profile_placeholder);
  }

  /**
   * Runs after the camera returns. The file was created before the camera opened, and nothing is
   * uploaded if it is missing.
   */
  private void uploadCameraImage() {

    if (tempImageFile != null && tempImageFile.exists()) {
      uploadProfileImage(tempImageFile);
    }
  }

  /**
   * Copies the picked content into a new local file so it can be resized in place and uploaded as
   * a File. An IOException while creating or copying shows a failure toast and skips the upload.
   */
  private void uploadGalleryImage(Uri uri) {

    try {

      tempImageFile = FileUtils2.createImageFileForUri(this, uri);
      FileUtils2.copyUriToFile(this, uri, tempImageFile);
      uploadProfileImage(tempImageFile);

    } catch (IOException e) {

      Toast.makeText(this, R.string.alert_update_profile_image_failed, Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Replaces any visible loading dialog with a new one and sends the profile-image deletion
   * request under deleteRequestCode. onProfileImageDeleted dismisses the dialog, and
   * onAccessKeyRenewed calls this again to retry.
   */
  private void showLoading() {

    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }

    loadingDialog = new LoadingDialog(this);
    loadingDialog.show();

    AuthApi.deleteProfileImage(this, deleteRequestCode);
  }

  /**
   * Returns the text up to the first space, so "North Hill" gives "North", and null or empty gives
   * "". A leading space yields "" because split keeps the empty first element.
   */
  private String getFirstWord(String text) {
    if (text == null || text.length() == 0) {
      return "";
    }
    String[] words = text.split(" ");
    return words[0];
  }

  /**
   * Updates the two labels and the in-memory birthday only; nothing is sent until submitProfile.
   * The day argument is ignored because the stored value is built from year and month alone.
   */
  private void onBirthdayPicked(DatePicker view, int year, int month, int day) {

    yearText.setText(getString(R.string.auth_year, year));
    monthText.setText(getString(R.string.auth_month, month));

    user.birthday = InputValidator.birthdayMillis(year, month);
  }

  /**
   * Reached only after the SDK check in onClick, because requestPermissions exists only from API
   * 23 (M).
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void requestPermission(String permission, int requestCode) {

    requestPermissions(new String[]{ permission }, requestCode);
  }


  /**
   * Decodes a downscaled bitmap with maxImageSize as the limit, then overwrites the same file as a
   * JPEG at quality 91, so the upload reads the smaller version.
   */
  private void compressImage(File file) throws IOException {

    Bitmap bitmap = BitmapLoader.decodeFileScaled(file.getPath(), true, maxImageSize);

    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 91, out);
  }

  /**
   * Shows the loading dialog before resizing and uploading, and onProfileImageUpdated dismisses
   * it. Any Exception from the resize or the request call is caught and shown as a failure toast.
   */
  private void uploadProfileImage(File file) {

    if (file == null || !file.exists()) {
      return;
    }

    loadingDialog = new LoadingDialog(this);
    loadingDialog.show();

    try {

      /**
       * 원본이미지가 최대 이미지크기 보다 크면 이미지를 축소하여 업로드한다.
       */
      if (needsResize(file.getPath())) {
        compressImage(file);
      }

      AuthApi.uploadProfileImage(this, imageRequestCode, file);

    } catch (Exception e) {

      Toast.makeText(this, R.string.alert_update_profile_image_failed, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only paths ending in .jpg, in any letter case, are measured. inJustDecodeBounds fills outWidth
   * and outHeight without decoding pixels. For example, 1200x800 returns true because 1200 > 960,
   * while 960x960 or any .png returns false.
   */
  private boolean needsResize(String file) {

    boolean jpg = file.toLowerCase().endsWith(".jpg");

    if (jpg) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file, options);

      if (options.outWidth > maxImageSize || options.outHeight > maxImageSize) {
        return true;
      }
    }

    return false;
  }

  /**
   * Item positions 0, 1 and 2 of profile_update_options lead to camera, gallery and image
   * deletion, so the array order must stay in step with these constants.
   */
  private void showImageSourceDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.profile_update_title);
    builder.setItems(R.array.profile_update_options, new DialogInterface.OnClickListener() {

      private static final int OPTION_CAMERA = 0;
      private static final int OPTION_GALLERY = 1;
      private static final int OPTION_RENEW = 2;

      @Override
      public void onClick(DialogInterface dialog, int which) {

        switch (which) {
          case OPTION_CAMERA:

            // Created before the camera opens and remembered in tempImageFile, so
            // uploadCameraImage can find the capture when the result comes back.
            tempImageFile = FileUtils2.createImageFile(context);
            ImagePicker.openCamera(context, tempImageFile);
            break;

          case OPTION_GALLERY:

            ImagePicker.openGallery(context);
            break;

          case OPTION_RENEW:

            showLoading();
            break;
        }

        dialog.dismiss();
      }
    });
    builder.show();
  }

  /**
   * Passes the current birthday in milliseconds so the dialog can start there. The listener is
   * attached after show and routes the picked date to onBirthdayPicked.
   */
  private void showBirthdayPicker() {

    YearMonthPickerDialog pickerDialog = new YearMonthPickerDialog();
    Bundle bundle = new Bundle();
    bundle.putLong("birthday", user.birthday);
    pickerDialog.setArguments(bundle);
    pickerDialog.show(getSupportFragmentManager(), "datePicker");
    pickerDialog.setDateSetListener((view, year, month, day) -> {
      onBirthdayPicked(view, year, month, day);
    });
  }

  /**
   * Copies the three text fields into user, then validates name and email, which sets error text
   * on the failing field; phone is copied but not checked. Any dialog still showing is dismissed
   * first, which matters when onAccessKeyRenewed calls this again while the earlier dialog is up.
   */
  private void submitProfile() {

    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }

    user.name = nameInput.getText().toString();
    user.phone = phoneInput.getText().toString();
    user.email = emailInput.getText().toString();

    if (!InputValidator.validateNameField(this, nameInput, user.name) ||
      !InputValidator.validateEmailField(this, emailInput, user.email)) {

      return;
    }

    loadingDialog = new LoadingDialog(this);
    loadingDialog.show();

    AuthApi.updateProfile(this, profileRequestCode, user);
  }

  /**
   * Repeats whichever request hit an expired access key, chosen by its request code. A failed
   * renewal dismisses the dialog and posts Flags(true, true), the event type that onLogout
   * subscribes to.
   */
  @com.squareup.otto.Subscribe
  public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed renew) {

    if (renew.success) {

      if (renew.requestCode == profileRequestCode) {

        submitProfile();
      } else if (renew.requestCode == imageRequestCode) {

        // Reuses the saved tempImageFile directly, with no resize step and no new loading dialog.
        AuthApi.uploadProfileImage(this, imageRequestCode, tempImageFile);
      } else if (renew.requestCode == deleteRequestCode) {

        showLoading();
      }
    } else {

      if (loadingDialog != null && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
      EventBus.post(new Flags(true, true));
    }
  }

  /**
   * Acts only on RESULT_OK. 100 is the code onClick passes to openSearchCity, and that result
   * carries city_id (read as -1 if absent) and city_name.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {

      switch (requestCode) {

        // This code's result is treated as a picked image, and its URI goes to uploadGalleryImage.
        case 30002:

          uploadGalleryImage(data.getData());
          break;

        // This code's result only triggers an upload of tempImageFile; the intent data is not
        // read.
        case 30001:

          uploadCameraImage();
          break;

        case 100:

          user.area = data.getIntExtra("city_id", -1);
          user.area_name = data.getStringExtra("city_name");
          cityText.setText(user.area_name);
          break;
      }
    }
  }

  /**
   * The city label and the search button both open city search, and the year and month labels both
   * open the picker. Tapping the picture needs storage-write permission on API 23 and up; without
   * it, the request is made and the dialog waits for onRequestPermissionsResult.
   */
  @Override
  public void onClick(View view) {

    switch (view.getId()) {

      case R.id.update_profile_back:

        finish();
        break;

      case R.id.update_profile_search_city:
      case R.id.update_profile_city:

        ActivityLauncher.openSearchCity(this, 100);
        break;

      case R.id.update_profile_year:
      case R.id.update_profile_month:

        showBirthdayPicker();
        break;

      case R.id.update_profile_submit:

        submitProfile();
        break;

      case R.id.update_profile_user_image:

        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

          requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4000);
          return;
        }

        showImageSourceDialog();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView to take effect. Normal-size
    // screens get BaseTheme and all others get DialogTheme.
    setTheme(ScreenUtils.isNormalScreenSize(this) ? R.style.BaseTheme : R.style.DialogTheme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_profile);

    context = this;
    user = User.get(this);

    nameInput = findViewById(R.id.update_profile_name);
    idText = findViewById(R.id.update_profile_id);
    emailInput = findViewById(R.id.update_profile_email);
    yearText = findViewById(R.id.update_profile_year);
    monthText = findViewById(R.id.update_profile_month);
    cityText = findViewById(R.id.update_profile_city);
    cityText.setOnClickListener(this);
    phoneInput = findViewById(R.id.update_profile_parent_phone);
    profileImageView = findViewById(R.id.update_profile_user_image);
    profileImageView.setOnClickListener(this);

    findViewById(R.id.update_profile_back).setOnClickListener(this);
    findViewById(R.id.update_profile_year).setOnClickListener(this);
    findViewById(R.id.update_profile_month).setOnClickListener(this);
    findViewById(R.id.update_profile_search_city).setOnClickListener(this);
    findViewById(R.id.update_profile_submit).setOnClickListener(this);

    loadProfile();

    // validation check
    InputValidator.addNameWatcher(nameInput);
    InputValidator.addEmailWatcher(emailInput);

  }

  /**
   * Any Flags event closes the screen, including the one posted after a failed key renewal.
   */
  @com.squareup.otto.Subscribe
  public void onLogout(Flags error) {

    finish();
  }

  /**
   * On success, clears the stored image URL, saves the user and shows the placeholder. A failed
   * deletion only dismisses the dialog.
   */
  @com.squareup.otto.Subscribe
  public void onProfileImageDeleted(AuthDTO.ProfileImageDeleted profileImage) {

    loadingDialog.dismiss();

    if (profileImage.success) {

      if (user != null) {

        user.profile_img = null;
        user.set(this);
      }

      profileImageView.setImageResource(R.drawable.profile_placeholder);

      Toast.makeText(this, R.string.auth_guide_profile_update_complete, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * An httpStatus of -1 is treated as no response and gets the network-required message; any other
   * failure gets the upload-failed message.
   */
  @com.squareup.otto.Subscribe
  public void onProfileImageUpdated(AuthDTO.ProfileImageUpdated profileImage) {

    loadingDialog.dismiss();

    if (profileImage.success) {

      if (user != null) {

        user.profile_img = profileImage.response.profile_url;
        user.set(this);
      }

      Toast.makeText(this, R.string.auth_guide_profile_img_change_complete, Toast.LENGTH_LONG).show();

      Baskia.loadImage(this, profileImageView, profileImage.response.profile_url, R.drawable.profile_placeholder);

    } else if (profileImage.httpStatus != -1) {

      Toast.makeText(this, R.string.alert_update_profile_image_failed, Toast.LENGTH_LONG).show();
    } else {

      Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Saves the edited user locally only after the server accepts it, then closes the screen. On
   * failure the screen stays open with the edits still in memory.
   */
  @com.squareup.otto.Subscribe
  public void onProfileUpdated(AuthDTO.ProfileUpdated profile) {

    loadingDialog.dismiss();

    if (profile.success) {

      user.set(this);

      Toast.makeText(this, R.string.auth_guide_profile_update_complete, Toast.LENGTH_LONG).show();
      finish();
    } else if (profile.httpStatus != -1) {

      Toast.makeText(this, R.string.alert_update_profile_failed, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * An empty grantResults, which Android delivers when the request is interrupted, leads to no
   * action.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (grantResults.length > 0) {

      // Only the storage permission request is handled here.
      if (requestCode != 4000) {
        return;
      }

      // If the user accepted the permission
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        showImageSourceDialog();
      }
      // If the user denied the permission
      else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        Toast.makeText(this, R.string.runtime_permission_has_been_denied, Toast.LENGTH_LONG).show();
      }
      else {
        Toast.makeText(this, R.string.runtime_permission_check_settings, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Constant name this screen reports through BaseActivity's getScreenName hook.
   */
  @Override
  protected String getScreenName() {
    return "Edit Profile";
  }
}
