/*
 * Runs the sign-up screen: it collects account fields, checks the ID with the server, confirms the
 * phone number with an SMS code, and then registers and logs the new user in. Each server call
 * goes through AuthApi with the same request tag and shows a LoadingDialog; the reply comes back
 * as an Otto event to one of the @Subscribe handlers, which dismisses the dialog and updates the
 * form. The steps run in this order: confirm the code (which sets codeVerified), submit, register,
 * then on a 200 result log in with the same ID and hashed password, save the session and open the
 * bookshelf. Birthday and city are kept on the shared User object, which is filled in as the user
 * picks them and sent with the registration.
 */
package com.belsalin.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.auth.popup.YearMonthPickerDialog;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.response.dao.User;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.device.NetworkUtils;

public class RegisterActivity extends BaseActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * One tag, taken from the class hash, is passed to every AuthApi call made from this screen,
     * so the verify, SMS, confirm, register and login requests all carry the same value.
     */
    private static final int requestTag = RegisterActivity.class.hashCode();
    /**
     * Each request makes a new dialog and stores it here, so the handlers only ever dismiss the
     * one for the latest request.
     */
    private LoadingDialog progressDialog;
    /**
     * Collects the birthday and area as they are picked, then name, email and phone at submit
     * time, and is sent whole to AuthApi.register.
     */
    private User user;
    private EditText idInput;
    private EditText studentNameInput;
    private EditText passwordInput;
    private EditText passwordConfirmInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText authCodeInput;
    private TextView yearView;
    private TextView monthView;
    private CheckBox agreeAllCheckBox;
    private TextView cityView;
    private Drawable drawable;
    /**
     * Set once a birthday has been picked; validateInputs uses it to clear the error look on the
     * year and month views.
     */
    private boolean birthdaySet;
    /**
     * Set only by a 200 reply in onCodeConfirmed, and cleared by a failed confirm or a 403
     * registration reply. validateInputs refuses to submit while it is false.
     */
    private boolean codeVerified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        user = new User();
        // -1 marks that no city has been chosen; onActivityResult also falls back to -1 when the
        // result has no city_id extra.
        user.area = -1;

        idInput = (EditText) findViewById(R.id.auth_reg_id);
        // Pressing Done on the ID keyboard runs the same duplicate check as the check button.
        idInput.setOnEditorActionListener((v, actionId, event) -> onIdEditorAction(v, actionId, event));

        studentNameInput = (EditText) findViewById(R.id.auth_reg_student_name);
        passwordInput = (EditText) findViewById(R.id.auth_reg_password);
        passwordConfirmInput = (EditText) findViewById(R.id.auth_reg_password_confirm);
        emailInput = (EditText) findViewById(R.id.auth_reg_email);
        phoneInput = (EditText) findViewById(R.id.auth_reg_phone_number);
        authCodeInput = (EditText) findViewById(R.id.auth_reg_auth_code);

        yearView = (TextView) findViewById(R.id.auth_reg_year);
        monthView = (TextView) findViewById(R.id.auth_reg_month);
        yearView.setOnClickListener(this);
        monthView.setOnClickListener(this);

        cityView = (TextView) findViewById(R.id.auth_reg_city);
        cityView.setOnClickListener(this);

        agreeAllCheckBox = (CheckBox) findViewById(R.id.auth_agree_all);
        // The agreement text is HTML and LinkMovementMethod makes its links tappable inside the
        // checkbox label.
        agreeAllCheckBox.setText(Html.fromHtml(getString(R.string.auth_agreement_all)));
        agreeAllCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        agreeAllCheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.auth_back).setOnClickListener(this);
        findViewById(R.id.auth_reg_check_duplicated).setOnClickListener(this);
        findViewById(R.id.auth_reg_search_city).setOnClickListener(this);
        findViewById(R.id.auth_reg_submit).setOnClickListener(this);
        findViewById(R.id.auth_reg_authenticate_number_request).setOnClickListener(this);
        findViewById(R.id.auth_reg_authenticate_code_check).setOnClickListener(this);

        // The watchers give feedback on each field as the user types; the real checks happen again
        // in validateInputs at submit.
        InputValidator.addNameWatcher(studentNameInput);
        InputValidator.addIdWatcher(idInput);
        InputValidator.addPasswordWatcher(passwordInput);
        InputValidator.addPasswordWatcher(passwordConfirmInput);
        InputValidator.addEmailWatcher(emailInput);
        InputValidator.addPhoneWatcher(phoneInput);
        InputValidator.addCodeWatcher(authCodeInput);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The listener is removed first so that setChecked does not call this method again and
        // loop.
        agreeAllCheckBox.setOnCheckedChangeListener(null);
        agreeAllCheckBox.setChecked(isChecked);
        agreeAllCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_back: {
                // Goes back to login and closes this screen, so registration is not left on the
                // back stack.
                ActivityLauncher.openLogin(this);
                finish();
                break;
            }

            case R.id.auth_reg_authenticate_number_request: {
                requestAuthNumber(phoneInput.getText().toString());
                break;
            }

            case R.id.auth_reg_authenticate_code_check: {
                verifyAuthCode(authCodeInput.getText().toString(), phoneInput.getText().toString());
                break;
            }

            case R.id.auth_reg_year: case R.id.auth_reg_month: {
                showBirthdayPicker();
                break;
            }

            case R.id.auth_reg_check_duplicated: {
                checkIdDuplicate(idInput.getText().toString());
                break;
            }

            case R.id.auth_reg_submit: {
                // Registration is not attempted offline; a dialog explains that a network
                // connection is needed.
                if( NetworkUtils.isNetworkAvailable(this)) {
                    submitRegistration();
                }else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.offline_register_require_network );
                }
                break;
            }

            case R.id.auth_reg_city: case R.id.auth_reg_search_city: {
                // Request code 100 must match the case in onActivityResult that reads the chosen
                // city.
                ActivityLauncher.openSearchCity(this, 100);
                break;
            }
        }
    }

    private void showBirthdayPicker() {
        YearMonthPickerDialog dialog = new YearMonthPickerDialog();
        Bundle extra = new Bundle();
        // The current birthday millis is passed so the picker can open on the value already
        // chosen.
        extra.putLong("birthday", user.birthday);
        dialog.setArguments(extra);
        dialog.show(getSupportFragmentManager(), "datePicker");
        // The listener is attached after show(); the picker only reports a result after the user
        // picks, so it is set in time.
        dialog.setDateSetListener((view, year, month, day) -> onBirthdaySet(view, year, month, day));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city search leaves the area and label unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: {
                    user.area = data.getIntExtra("city_id", -1);
                    cityView.setText(data.getStringExtra("city_name"));
                    break;
                }
            }
        }
    }

    private void onBirthdaySet(DatePicker view, int year, int month, int day) {
        yearView.setText(getString(R.string.auth_year, year));
        // The month is shown exactly as the picker reports it; the day is ignored, because only
        // year and month are stored.
        monthView.setText(getString(R.string.auth_month, month));
        // Stores the birthday as millis built from year and month by InputValidator.
        user.birthday = InputValidator.birthdayMillis(year, month);
        birthdaySet = true;
    }

    private boolean onIdEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String id = v.getText().toString();
            checkIdDuplicate(id);
            // Returns true to consume the Done action; other actions return false and get the
            // default handling.
            return true;
        } else {
            return false;
        }
    }

    private boolean isAgreeAllChecked() {
        return agreeAllCheckBox.isChecked();
    }

    private void checkIdDuplicate(String id) {
        // A badly formed ID is flagged on the field with no network call; only valid IDs reach the
        // server.
        if (InputValidator.isValidId(id)) {
            progressDialog = new LoadingDialog(this);
            progressDialog.show();
            AuthApi.verifyId(this, requestTag, id);
        } else {
            idInput.setError(getString(R.string.auth_invalid_id));
            idInput.setBackgroundResource(R.drawable.common_input_error_bg);
        }
    }

    private void requestAuthNumber(String phone) {
        if (InputValidator.isValidPhone(phone)) {
            progressDialog = new LoadingDialog(this);
            progressDialog.show();
            AuthApi.sendSmsCode(this, requestTag, phone);
        } else {
            phoneInput.setError(getString(R.string.auth_invalid_phone));
            phoneInput.setBackgroundResource(R.drawable.common_input_error_bg);
        }
    }

    private void verifyAuthCode(String code, String phone) {
        // Only the length is checked here, for example "12345" is refused with a toast, and the
        // server decides whether the code is right.
        if (code.length() == 6) {
            progressDialog = new LoadingDialog(this);
            progressDialog.show();
            AuthApi.confirmCode(this, requestTag, code, phone);
        } else {
            Toast.makeText(this, getText(R.string.auth_invalid_code), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Boolean is unboxed for the icon choice; every caller passes the result of a comparison, so
     * it is never null.
     */
    private void setInputStatus(EditText input, Boolean ok) {
        // The right padding is set to the checker size to leave room for the check icon at the end
        // of the field.
        input.setPadding((int) getResources().getDimension(R.dimen.common_input_padding_side),
                0,
                (int) getResources().getDimension(R.dimen.checker_padding), 0);

        // ok=true shows the verified icon on the right; false passes 0, which removes any icon.
        input.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                ok ? R.drawable.ic_auth_verified : 0,
                0);

    }

    private void submitRegistration() {
        String id = idInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The name, email and phone go onto user before validation, so they are stored even when
        // the submit is refused.
        user.name = studentNameInput.getText().toString();
        user.email = emailInput.getText().toString();
        user.phone = phoneInput.getText().toString();

        if (validateInputs(id, user.name, user.email, password, user.phone)) {
            progressDialog = new LoadingDialog(this);
            progressDialog.show();
            // If no birthday was picked, the current time is sent instead of 0.
            if (user.birthday == 0) {
                user.birthday = System.currentTimeMillis();
            }
            // Only the SHA-512 hex of the password is sent; requestLogin and onLoginComplete hash
            // the same way, so the three must stay in step.
            AuthApi.register(this, requestTag, id, AuthApi.sha512Hex(password), user);
        }
    }

    private boolean validateInputs(String id, String name, String email, String password, String phone) {
        String confirm = passwordConfirmInput.getText().toString();
        boolean validated = false;
        // The && chain stops at the first field that fails, so only that field shows its error and
        // the later fields are not checked on this submit.
        if (InputValidator.validateIdField(this, idInput, id)
                && InputValidator.validatePasswordConfirm(this, passwordInput, passwordConfirmInput, password, confirm)
                && InputValidator.validateEmailField(this, emailInput, email)
                && InputValidator.validateNameField(this, studentNameInput, name)
                && InputValidator.validatePhoneField(this, phoneInput, phone)) {
            validated = true;
        }

        // Once a birthday has been picked, the year and month views go back to the normal
        // background.
        if (birthdaySet) {
            yearView.setBackgroundResource(R.drawable.common_input_bg);
            monthView.setBackgroundResource(R.drawable.common_input_bg);
        }

        // The terms and SMS checks run even when a field failed, so the user may see several
        // toasts at once.
        if (!isAgreeAllChecked()) {
            Toast.makeText(this, R.string.alert_terms_agree_required, Toast.LENGTH_LONG).show();
            validated = false;
        }

        // An empty code box, or a code that was never confirmed by the server, blocks the submit.
        if ((authCodeInput.getText().length() == 0) || !codeVerified) {
            Toast.makeText(this, R.string.auth_send_code_fail, Toast.LENGTH_LONG).show();
            validated = false;
        }

        return validated;
    }

    @Override
    public void onBackPressed() {
        // super closes this screen, then login is opened in its place.
        super.onBackPressed();
        ActivityLauncher.openLogin(this);
    }

    @Override
    protected String getScreenName() {
        return "Register";
    }

    @com.squareup.otto.Subscribe
    public void onIdVerified(AuthDTO.VerifyId resp) {
        // Checks isShowing so that a dialog the user already closed is not dismissed a second
        // time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The field changes only when both the HTTP status and the body code are present; on a
        // transport failure the field is left as it was.
        if (resp.httpStatus == 200 && resp.response != null) {
            if(resp.response.code == 200) {
                idInput.setError(null);
                idInput.setBackgroundResource(R.drawable.common_input_bg);
            } else {
                idInput.setError(getString(R.string.auth_invalid_id_already_taken));
                idInput.setBackgroundResource(R.drawable.common_input_error_bg);
            }

            // Shows the verified icon only when the ID is free (code 200).
            setInputStatus(idInput, resp.response.code == 200 );

        }
    }

    @com.squareup.otto.Subscribe
    public void onRegisterComplete(AuthDTO.Register resp) {
        // Java switch matches case labels no matter their order, so -1 gets its own message even
        // though default comes first in the source.
        switch (resp.httpStatus) {
            case 200:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A 200 status with no body only closes the dialog and shows nothing.
                if (resp.response == null) {
                    break;
                }
                if (resp.response.code == 200) {
                    // The account is made, so the same ID and password are used to log in; the
                    // session is saved in onLoginComplete.
                    requestLogin();
                } else if(resp.response.code == 403){
                    // On 403 the screen undoes what onCodeConfirmed locked: it makes the phone and
                    // code fields editable again, enables both SMS buttons and clears
                    // codeVerified, so the user must confirm a new number again.
                    phoneInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_input_bg));
                    authCodeInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_input_bg));
                    phoneInput.setFocusable(true);
                    phoneInput.setFocusableInTouchMode(true);
                    authCodeInput.setFocusable(true);
                    authCodeInput.setFocusableInTouchMode(true);
                    setInputStatus(authCodeInput, false);
                    codeVerified = false;
                    findViewById(R.id.auth_reg_authenticate_number_request).setClickable(true);
                    findViewById(R.id.auth_reg_authenticate_code_check).setClickable(true);
                    Toast.makeText(this, getText(R.string.auth_exist_phone_number), Toast.LENGTH_LONG).show();
                } else {
                    // Any other body code shows the server message as it is.
                    Toast.makeText(this, resp.response.message, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(this, R.string.alert_register_failed, Toast.LENGTH_LONG).show();
                break;
            case -1:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onPhoneNumberSent(AuthDTO.SendSMS resp) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (resp.httpStatus != 200 || resp.response == null) {
            Toast.makeText(this, getText(R.string.auth_send_sms_fail), Toast.LENGTH_LONG).show();
        } else {
            // A 200 HTTP reply whose body code is not 200 shows no message.
            if (resp.response.code == 200) {
                Toast.makeText(this, getText(R.string.auth_send_sms_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onCodeConfirmed(AuthDTO.ConfirmCode resp) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (resp.httpStatus != 200 || resp.response == null) {
            Toast.makeText(this, getText(R.string.auth_send_code_fail), Toast.LENGTH_LONG).show();
        } else {
            // On success the phone and code fields stop taking focus, and both SMS buttons stop
            // responding, so the confirmed number cannot be changed before submit.
            if (resp.response.code == 200) {
                authCodeInput.setError(null);
                phoneInput.setFocusable(false);
                authCodeInput.setFocusable(false);
                phoneInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_input_disable));
                authCodeInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_input_disable));
                findViewById(R.id.auth_reg_authenticate_number_request).setClickable(false);
                findViewById(R.id.auth_reg_authenticate_code_check).setClickable(false);
                codeVerified = true;
                Toast.makeText(this, getText(R.string.auth_send_code_success), Toast.LENGTH_LONG).show();
            } else {
                authCodeInput.setError(getString(R.string.auth_send_code_fail));
                authCodeInput.setBackgroundResource(R.drawable.common_input_error_bg);
                codeVerified = false;
                // Body code 612 shows the code-expired message; every other failure shows the
                // generic code-failure message.
                if(resp.response.code == 612) {
                    Toast.makeText(this, getText(R.string.auth_send_code_expired), Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(this, getText(R.string.auth_send_code_fail), Toast.LENGTH_LONG).show();
                }
            }
            // Runs for both outcomes, so a failed confirm also removes any verified icon left from
            // before.
            setInputStatus(authCodeInput, resp.response.code == 200);
        }
    }

    @com.squareup.otto.Subscribe
    public void onLoginComplete(AuthDTO.Login resp) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if(resp.success) {
            // The ID and password are read again from the fields as they are when the reply
            // arrives, and are saved with the session together with the hash.
            String id = idInput.getText().toString();
            String password = passwordInput.getText().toString();
            AuthApi.saveLoginSession(this, resp.response, id, AuthApi.sha512Hex(password));
            ActivityLauncher.openBookshelf(this, resp.response.user);
            // Closes the registration screen so that back from the bookshelf does not return here.
            finish();
        }else {
            Toast.makeText(this, R.string.internal_server_error, Toast.LENGTH_LONG).show();
        }
    }

    private void requestLogin() {
        String id = idInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The login result arrives later in onLoginComplete, which dismisses the dialog that
        // submitRegistration opened.
        AuthApi.login(this, requestTag, id, AuthApi.sha512Hex(password));
    }

}
