/*
 * Shows the signed-in user's email, id and picture, first from the locally stored User and then
 * from the AuthApi.fetchUserInfo reply, which arrives as an event. Events from the edit screens
 * update either the in-memory user or only the picture view. Editing, changing the password and
 * logging out all need a network connection. Logout is also blocked while downloads are active,
 * and the screen closes on any Flags event.
 */
package com.belsalin.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.dialog.SimpleMessageDialog;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.response.UserResponse;
import com.belsalin.rest.response.dao.User;
import com.belsalin.event.Flags;
import com.belsalin.sync.word.AuthApi;
import com.belsalin.view.ProfileView;
import com.taldaro.brc.R;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;
import com.taldaro.session.UserSession;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.wrapper.Baskia;

import java.util.ArrayList;

import com.squareup.otto.Subscribe;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag sent with fetchUserInfo; it comes from the class object, so it is the same for every
     * instance in a process.
     */
    private static final int REQUEST_ID = ProfileActivity.class.hashCode();

    private TextView userEmailText;
    private TextView userIdText;
    private User currentUser;
    private ProfileView profileImageView;

    /**
     * Needs a non-null currentUser. The id shown comes from the session's "username" value, not
     * from currentUser.
     */
    private void refreshProfileViews() {
        userEmailText.setText(getString(R.string.profile_email, currentUser.email));
        userIdText.setText(getString(R.string.profile_id, UserSession.get(this, "username")));
        Baskia.loadImage(this, profileImageView, currentUser.profile_img, R.drawable.profile_placeholder);
    }

    private boolean hasActiveDownloads() {
        // A null list counts as no active downloads; only a non-empty category 3 list blocks
        // logout.
        ArrayList<DownloadItem> downloadingBooks = DownloadDao.getInstance(this).getDownloadsByCategory(3);
        return downloadingBooks != null && downloadingBooks.size() > 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_back:
                finish();
                break;

            case R.id.profile_edit_profile:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    ActivityLauncher.openUpdateProfile(this);
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_edit_profile_require_network);
                }
                break;

            case R.id.profile_change_password:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    ActivityLauncher.openChangePassword(this);
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_change_password_require_network);
                }
                break;

            case R.id.profile_logout:
                // The network is checked before downloads, so an offline user gets the offline
                // message even while downloads are running.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (hasActiveDownloads()) {
                        SimpleMessageDialog.SimpleMessageDialogShower.showRes(this, R.string.alert_logout_while_downloading);
                    } else {
                        ActivityLauncher.openLogout(this);
                    }
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_logout_require_network);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and inflation to take effect; normal-size
        // screens get the full theme, others the dialog theme.
        setTheme(ScreenUtils.isNormalScreenSize(this) ? R.style.BaseTheme : R.style.DialogTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        currentUser = User.get(this);
        userIdText = (TextView) findViewById(R.id.profile_user_id);
        userEmailText = (TextView) findViewById(R.id.profile_user_email);
        profileImageView = (ProfileView) findViewById(R.id.profile_user_image);

        findViewById(R.id.profile_back).setOnClickListener(this);
        findViewById(R.id.profile_edit_profile).setOnClickListener(this);
        findViewById(R.id.profile_change_password).setOnClickListener(this);
        findViewById(R.id.profile_logout).setOnClickListener(this);

        // Fills the views from cached data at once; the server values replace them when
        // onLatestUserInformation runs.
        refreshProfileViews();

        AuthApi.fetchUserInfo(this, REQUEST_ID);
    }

    @Override
    protected String getScreenName() {
        return "Profile";
    }

    // --- Events ---

    @Subscribe
    public void onLatestUserInformation(AuthDTO.Userinfo userinfoApi) {
        // Ignored unless success is set and a user is present. The new user is passed to set(this)
        // and saved with the response's accessKey before the views refresh.
        if (userinfoApi.success && userinfoApi.response.user != null) {
            userinfoApi.response.user.set(this);
            currentUser = userinfoApi.response.user;
            AuthApi.saveUserSession(this, currentUser, userinfoApi.response.accessKey);
            refreshProfileViews();
        }
    }

    @Subscribe
    public void onProfileUpdated(AuthDTO.ProfileUpdated profileApi) {
        if (profileApi.success) {
            // Only the in-memory user and the views change here; nothing is saved.
            currentUser = profileApi.user;
            refreshProfileViews();
        }
    }

    @Subscribe
    public void onProfileImageUpdated(AuthDTO.ProfileImageUpdated imageApi) {
        if (imageApi.success) {
            // Updates only the image view. currentUser.profile_img keeps its old value, so a later
            // refreshProfileViews loads that URL again unless currentUser has been replaced.
            Baskia.loadImage(this, profileImageView, imageApi.response.profile_url, R.drawable.profile_placeholder);
        }
    }

    @Subscribe
    public void onProfileImageDeleted(AuthDTO.ProfileImageDeleted deleteApi) {
        if (deleteApi.success) {
            // The placeholder is shown only in the view, and currentUser is left unchanged, as
            // with image updates.
            profileImageView.setImageResource(R.drawable.profile_placeholder);
        }
    }

    @Subscribe
    public void onLogout(Flags flags) {
        finish();
    }
}
