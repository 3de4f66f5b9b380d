/*
 * Drives the sign-in screen. One layout holds three panels (landing preview, login form,
 * purchase), and showState picks which one is visible, recording the choice in currentState for
 * back handling. onCreate wires every button to onClick, then picks the starting panel from the
 * intent extras and stored flags. Submitting validates the inputs, shows a loading dialog and
 * starts AuthApi.login. The reply arrives as an event in onLoginComplete, which dismisses that
 * dialog and either saves the session and opens the bookshelf or shows a toast.
 */
package com.belsalin.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.dialog.OkDialogBuilder;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.response.LoginResponse;
import com.belsalin.event.Flags;
import com.belsalin.event.PreviewPrefs;
import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.device.NetworkUtils;
import com.taldaro.util.ui.ViewUtils;

import java.util.Arrays;

import com.squareup.otto.Subscribe;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Panels the screen can show; a value can also arrive through the "status" intent extra read
     * in applyInitialState.
     */
    public enum AuthState {
        PREVIEW,
        LOGIN,
        PURCHASE,
    }

    /**
     * Logo height to width is kept at 120:723; see updateLogoSize.
     */
    private static final int LOGO_HEIGHT_RATIO = 120;
    private static final int LOGO_BASE_WIDTH = 723;
    /**
     * Package-name lists select behaviour: dev builds start on the login panel and use default
     * back, while retail and sogou builds step back through the panels.
     */
    private static final String[] DEV_PACKAGES = {"com.taldaro.brc", "com.taldaro.brc.debug"};
    private static final String[] RETAIL_PACKAGES = {"com.taldaro.brc.retail", "com.taldaro.brc.retail.debug"};
    private static final String[] SOGOU_PACKAGES = {"com.taldaro.brc.sogou", "com.taldaro.brc.sogou.debug"};
    /**
     * Tag passed with each AuthApi.login call from this screen; it comes from the class object, so
     * every instance in a process uses the same value.
     */
    private static final int REQUEST_ID = LoginActivity.class.hashCode();

    private View logoView;
    private EditText idInput;
    private EditText passwordInput;
    private LoadingDialog loadingDialog;
    private AuthState currentState;

    // --- Forced logout ---

    private void showForcedLogoutIfNeeded(Intent intent) {
        // A missing extra defaults to false, so a normal launch skips the dialog.
        if (intent.getBooleanExtra("forcedLogout", false)) {
            new OkDialogBuilder(this).show();
            showState(AuthState.LOGIN);
        }
    }

    // --- Logo sizing ---

    private void relayoutLogo() {
        updateLogoSize();
    }

    private void updateLogoSize() {
        // Before the first layout pass the view reports size 0, so the work is retried on a later
        // message-loop turn via post instead of setting a zero height.
        if (logoView.getWidth() == 0 || logoView.getHeight() == 0) {
            logoView.post(this::relayoutLogo);
            return;
        }
        // Multiplying before dividing keeps integer precision: width 1446 gives 1446*120/723 =
        // 240, and width 1000 gives 120000/723 = 165 (truncated).
        int height = logoView.getWidth() * LOGO_HEIGHT_RATIO / LOGO_BASE_WIDTH;
        ViewUtils.setHeight(logoView, height);
    }

    // --- State machine ---

    private void applyInitialState(Intent intent) {
        boolean purchaseComplete = PreviewPrefs.isPurchased(this);
        AuthState status = (AuthState) intent.getSerializableExtra("status");

        // Priority is the purchase flag, then an explicit status extra, then a dev package. If
        // none applies, no panel is chosen and currentState keeps its value (null unless the
        // forced-logout path set LOGIN).
        if (purchaseComplete) {
            showState(AuthState.PURCHASE);
            // Cleared at once so the purchase panel appears only on the first launch after the
            // flag was set.
            PreviewPrefs.setPurchased(this, false);
        } else if (status != null) {
            showState(status);
        } else if (Arrays.asList(DEV_PACKAGES).contains(getPackageName())) {
            showState(AuthState.LOGIN);
            // Hidden after showState because showState makes auth_login_preview visible for LOGIN;
            // a later showState(LOGIN) shows it again.
            findViewById(R.id.auth_login_back).setVisibility(View.GONE);
            findViewById(R.id.auth_login_preview).setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of the three panels is visible for any state, and the login-preview button
     * follows the LOGIN panel.
     */
    private void showState(AuthState state) {
        currentState = state;
        findViewById(R.id.auth_landing_layout).setVisibility(state == AuthState.PREVIEW ? View.VISIBLE : View.GONE);
        findViewById(R.id.auth_login_layout).setVisibility(state == AuthState.LOGIN ? View.VISIBLE : View.GONE);
        findViewById(R.id.auth_payment_layout).setVisibility(state == AuthState.PURCHASE ? View.VISIBLE : View.GONE);
        findViewById(R.id.auth_login_preview).setVisibility(state == AuthState.LOGIN ? View.VISIBLE : View.GONE);
    }

    // --- Login ---

    private void attemptLogin() {
        String id = idInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Runs before the id check, so the password field is validated even when the id is empty;
        // only an empty id is reported with a toast here.
        boolean validPassword = InputValidator.validatePasswordField(this, passwordInput, password);

        if (id.length() == 0 || !validPassword) {
            if (id.length() == 0) {
                Toast.makeText(this, R.string.alert_id_empty, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Kept in a field so onLoginComplete can dismiss it when the result event arrives.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // Asynchronous: the result comes back as an AuthDTO.Login event handled by
        // onLoginComplete. The password goes out as the value from AuthApi.sha512Hex, not as
        // typed.
        AuthApi.login(this, REQUEST_ID, id, AuthApi.sha512Hex(password));
    }

    private void onLoginSuccess(LoginResponse response) {
        // Falls back to the typed id when the response has no user. The password is read from the
        // field again, so the stored value matches what the field holds when the response arrives.
        String loginId = response.user != null ? response.user.loginid : idInput.getText().toString();
        AuthApi.saveLoginSession(this, response, loginId, AuthApi.sha512Hex(passwordInput.getText().toString()));
        ActivityLauncher.openBookshelf(this, response.user);
        // Finishing removes the login screen from the back stack once the bookshelf is open.
        finish();
    }

    // --- Lifecycle ---

    @Override
    public void onBackPressed() {
        // Retail and sogou builds walk PURCHASE to LOGIN to PREVIEW and leave only from PREVIEW or
        // a null state. For a package in none of the three lists, back presses have no effect.
        if (Arrays.asList(DEV_PACKAGES).contains(getPackageName())) {
            super.onBackPressed();
            return;
        }

        if (Arrays.asList(RETAIL_PACKAGES).contains(getPackageName()) || Arrays.asList(SOGOU_PACKAGES).contains(getPackageName())) {
            if (currentState == AuthState.PURCHASE) {
                showState(AuthState.LOGIN);
            } else if (currentState == AuthState.LOGIN) {
                showState(AuthState.PREVIEW);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        logoView = findViewById(R.id.auth_logo);
        idInput = (EditText) findViewById(R.id.auth_login_id);
        passwordInput = (EditText) findViewById(R.id.auth_login_password);

        updateLogoSize();

        findViewById(R.id.auth_landing_preview).setOnClickListener(this);
        findViewById(R.id.auth_landing_login).setOnClickListener(this);
        findViewById(R.id.auth_landing_register).setOnClickListener(this);
        findViewById(R.id.auth_login_back).setOnClickListener(this);
        findViewById(R.id.auth_login_preview).setOnClickListener(this);
        findViewById(R.id.auth_login_submit).setOnClickListener(this);
        findViewById(R.id.auth_login_send_register).setOnClickListener(this);
        findViewById(R.id.auth_login_find_password).setOnClickListener(this);
        findViewById(R.id.auth_login_find_id).setOnClickListener(this);
        findViewById(R.id.auth_payment_activate).setOnClickListener(this);
        findViewById(R.id.auth_payment_preview).setOnClickListener(this);

        InputValidator.addPasswordWatcher(passwordInput);

        // Order matters: the forced-logout check may select LOGIN, and applyInitialState can then
        // replace that panel.
        Intent intent = getIntent();
        showForcedLogoutIfNeeded(intent);
        applyInitialState(intent);
    }

    @Override
    protected String getScreenName() {
        return "Login";
    }

    // --- Events ---

    @Subscribe
    public void onLogout(Flags flags) {
        // The dialog appears only when the event's complete flag is set; other Flags events do
        // nothing here.
        if (flags.complete) {
            new OkDialogBuilder(this).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_landing_login:
            case R.id.auth_payment_activate:
                showState(AuthState.LOGIN);
                break;
            case R.id.auth_landing_preview:
            case R.id.auth_login_preview:
            case R.id.auth_payment_preview:
                // Preview needs a connection; on success this screen finishes so back does not
                // return to it.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    ActivityLauncher.openSampleBookshelf(this);
                    finish();
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_login_require_network);
                }
                break;
            case R.id.auth_landing_register:
            case R.id.auth_login_send_register:
                ActivityLauncher.openRegister(this);
                finish();
                break;
            case R.id.auth_login_back:
                showState(AuthState.PREVIEW);
                break;
            case R.id.auth_login_find_id:
                ActivityLauncher.openFindId(this);
                break;
            case R.id.auth_login_find_password:
                // Hands the current id text, possibly empty, to the find-password screen; this
                // screen stays open.
                ActivityLauncher.openFindPassword(this, idInput.getText().toString());
                break;
            case R.id.auth_login_submit:
                if (NetworkUtils.isNetworkAvailable(this)) {
                    attemptLogin();
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_login_require_network);
                }
                break;
        }
    }

    @Subscribe
    public void onLoginComplete(AuthDTO.Login loginApi) {
        // Null if attemptLogin has not run in this instance.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // -1 is treated as no connection, and any other non-200 HTTP status or a missing body is a
        // generic failure. With HTTP 200 the body's own code decides: 200 succeeds, anything else
        // (for example 401) goes to showErrorToast.
        if (loginApi.httpStatus == -1) {
            Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
        } else if (loginApi.httpStatus != 200 || loginApi.response == null) {
            Toast.makeText(this, R.string.alert_login_failed, Toast.LENGTH_LONG).show();
        } else if (loginApi.response.code == 200) {
            onLoginSuccess(loginApi.response);
        } else {
            ErrorAwareApiClient.showErrorToast(this, loginApi.response.code);
        }
    }
}
