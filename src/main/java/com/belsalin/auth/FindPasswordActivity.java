/*
 * Lets a user recover a password either by email or through a four-step phone flow, and shows the
 * result of each server call. The email method validates the address, sends the typed id and email
 * with AuthApi.findPassword, and closes the screen on success. The phone method runs in order:
 * validate and mask the number, request an SMS code (a 60-second countdown starts on success),
 * submit a six-character code, then submit the new password. Click and radio handlers fire AuthApi
 * requests, and the matching Otto-subscribed result handlers dismiss the shared loading dialog and
 * move currentStep forward through showStep. currentStep and phoneNumber are the state shared
 * between the two sides.
 */
package com.belsalin.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.belsalin.BaseActivity;
import com.belsalin.dialog.TwoButtonDialog;
import com.belsalin.sync.word.AuthApi;
import com.belsalin.rest.delivery.AuthDTO;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;

/**
 * Acts as its own listener for the method radio group and for the three buttons, so both callbacks
 * dispatch on view ids.
 */
public class FindPasswordActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    // Steps of the phone reset flow
    private static final int STEP_PHONE_INPUT = 0;
    /**
     * These values are only compared for equality in showStep, submitStep and the radio handler,
     * so their order matters only as a reading of the flow.
     */
    private static final int STEP_CONFIRM_CODE = 1;
    private static final int STEP_RESET_PASSWORD = 2;
    private static final int STEP_FINISH = 3;

    /**
     * Passed as the second argument of every AuthApi request this screen makes.
     */
    private static final int FIND_ID_KEY = FindIdActivity.class.hashCode();

    /**
     * Set only when the first phone step validates; the SMS, code and reset requests all reuse
     * this stored value instead of rereading the input.
     */
    private String phoneNumber;

    private EditText emailInput;
    private EditText idInput;
    private EditText phoneInput;
    private EditText confirmCodeInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button requestCodeButton;
    private Button submitButton;
    private Button backButton;
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private TextView phoneMarkText;
    private TextView stepNumber1;
    private TextView stepNumber2;
    private TextView stepNumber3;
    private TextView stepNumber4;
    private TextView stepExplain1;
    private TextView stepExplain2;
    private TextView stepExplain3;
    private TextView stepExplain4;

    /**
     * Loaded once in onCreate; the SC pair styles the method radios and the KR pair styles the
     * step numbers, bold for the selected item and demilight for the rest.
     */
    private Typeface fontSansScBold;
    private Typeface fontSansScDemilight;
    private Typeface fontKrBold;
    private Typeface fontKrDemilight;

    /**
     * Shared by every request: shown before a request unless it is already visible, and dismissed
     * first thing in each result handler.
     */
    private LoadingDialog progressDialog;

    /**
     * Stays null until the first successful SMS send, so every use of it checks for null.
     */
    private CountDownTimer countDownTimer;

    /**
     * Drives which phone layout showStep displays and how submitStep and the radio handler react;
     * it starts at the phone-input step.
     */
    private int currentStep = STEP_PHONE_INPUT;

    @Override
    protected String getScreenName() {
        return "Find Password";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_password);

        fontSansScBold = ResourcesCompat.getFont(this, R.font.notosanssc_bold);
        fontSansScDemilight = ResourcesCompat.getFont(this, R.font.notosanssc_demilight);
        fontKrBold = ResourcesCompat.getFont(this, R.font.notokr_bold);
        fontKrDemilight = ResourcesCompat.getFont(this, R.font.notokr_demilight);

        emailInput = findViewById(R.id.auth_find_password_email);
        idInput = findViewById(R.id.auth_find_password_id);
        // Prefills the id from the launching intent's "id" extra, if one was passed.
        idInput.setText(getIntent().getStringExtra("id"));
        phoneInput = findViewById(R.id.auth_find_password_phone_input);
        phoneMarkText = findViewById(R.id.auth_find_password_phone_mark);
        confirmCodeInput = findViewById(R.id.auth_find_password_confirm_number_input);
        requestCodeButton = findViewById(R.id.auth_find_password_req_confirm_number);
        newPasswordInput = findViewById(R.id.auth_change_password_new);
        confirmPasswordInput = findViewById(R.id.auth_change_password_confirm);
        submitButton = findViewById(R.id.auth_find_password_submit);
        backButton = findViewById(R.id.back);
        stepNumber1 = findViewById(R.id.auth_phone_step_number_1);
        stepNumber2 = findViewById(R.id.auth_phone_step_number_2);
        stepNumber3 = findViewById(R.id.auth_phone_step_number_3);
        stepNumber4 = findViewById(R.id.auth_phone_step_number_4);
        stepExplain1 = findViewById(R.id.auth_phone_step_explain_1);
        stepExplain2 = findViewById(R.id.auth_phone_step_explain_2);
        stepExplain3 = findViewById(R.id.auth_phone_step_explain_3);
        stepExplain4 = findViewById(R.id.auth_phone_step_explain_4);

        RadioGroup findPasswordGroup = findViewById(R.id.find_password_groups);
        findPasswordGroup.setOnCheckedChangeListener(this);

        emailRadio = findViewById(R.id.select_email);
        phoneRadio = findViewById(R.id.select_phone);

        // The group listener is already attached above, so if the email button was not checked in
        // the layout, this call runs onCheckedChanged, which applies the email views.
        emailRadio.setChecked(true);
        phoneRadio.setChecked(false);
        emailRadio.setTypeface(fontSansScBold);
        phoneRadio.setTypeface(fontSansScDemilight);

        progressDialog = new LoadingDialog(this);

        submitButton.setOnClickListener(this);
        requestCodeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        InputValidator.addEmailWatcher(emailInput);
        InputValidator.addPasswordWatcher(newPasswordInput);
        InputValidator.addPasswordWatcher(confirmPasswordInput);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if no code was ever sent; cancelling it stops ticks from updating the
        // button after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Called only after a successful SMS send response: it disables and greys the request button,
     * then relabels it every second for 60 seconds until onFinish restores it.
     */
    private void startCountdown() {
        requestCodeButton.setClickable(false);
        requestCodeButton.setBackgroundResource(R.drawable.common_checker_gray_bg);
        requestCodeButton.setTextColor(getResources().getColor(R.color.theme_color_text));

        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Only the leftover seconds are passed to the label; for example, 45,300 ms gives
                // second 45 and minute 0, so the button shows 45.
                long second = millisUntilFinished / 1000;
                long minute = second / 60;
                second = second - minute * 60;
                requestCodeButton.setText(getString(R.string.auth_find_password_phone_confirm_timer, second));
            }

            @Override
            public void onFinish() {
                resetConfirmButton();
            }
        }.start();
    }

    /**
     * Puts the request button back in its clickable accent state and stops any running countdown.
     * It is reached from the timer's onFinish, from confirming a switch to email, and from
     * transport failures of the code check.
     */
    private void resetConfirmButton() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        requestCodeButton.setText(R.string.auth_find_password_phone_confirm_request);
        requestCodeButton.setClickable(true);
        requestCodeButton.setBackgroundResource(R.drawable.common_checker_accent_bg);
        requestCodeButton.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Bolds the checked method's radio and shows only the matching email or phone layout.
     */
    private void updateMethodViews(int checkId) {
        emailRadio.setTypeface(checkId == R.id.select_email ? fontSansScBold : fontSansScDemilight);
        phoneRadio.setTypeface(checkId == R.id.select_phone ? fontSansScBold : fontSansScDemilight);
        findViewById(R.id.email_layout).setVisibility(checkId == R.id.select_email ? View.VISIBLE : View.GONE);
        findViewById(R.id.phone_layout).setVisibility(checkId == R.id.select_phone ? View.VISIBLE : View.GONE);
    }

    private void showStep(int step) {
        findViewById(R.id.auth_phone_input_layout).setVisibility(step == STEP_PHONE_INPUT ? View.VISIBLE : View.GONE);
        findViewById(R.id.auth_phone_confirm_number_layout).setVisibility(step == STEP_CONFIRM_CODE ? View.VISIBLE : View.GONE);
        findViewById(R.id.auth_phone_reset_layout).setVisibility(step == STEP_RESET_PASSWORD ? View.VISIBLE : View.GONE);
        findViewById(R.id.auth_phone_finish_layout).setVisibility(step == STEP_FINISH ? View.VISIBLE : View.GONE);

        findViewById(R.id.line_1).setSelected(step == STEP_PHONE_INPUT || step == STEP_CONFIRM_CODE);
        findViewById(R.id.line_2).setSelected(step == STEP_PHONE_INPUT || step == STEP_CONFIRM_CODE);
        findViewById(R.id.line_3).setSelected(step == STEP_RESET_PASSWORD);
        findViewById(R.id.line_4).setSelected(step == STEP_RESET_PASSWORD);
        findViewById(R.id.line_5).setSelected(step == STEP_FINISH);
        findViewById(R.id.line_6).setSelected(step == STEP_FINISH);

        stepExplain1.setTextColor(step == STEP_PHONE_INPUT ? getResources().getColor(R.color.auth_find_password_explain_on) : getResources().getColor(R.color.auth_find_password_explain_off));
        stepExplain2.setTextColor(step == STEP_CONFIRM_CODE ? getResources().getColor(R.color.auth_find_password_explain_on) : getResources().getColor(R.color.auth_find_password_explain_off));
        stepExplain3.setTextColor(step == STEP_RESET_PASSWORD ? getResources().getColor(R.color.auth_find_password_explain_on) : getResources().getColor(R.color.auth_find_password_explain_off));
        stepExplain4.setTextColor(step == STEP_FINISH ? getResources().getColor(R.color.auth_find_password_explain_on) : getResources().getColor(R.color.auth_find_password_explain_off));

        stepNumber1.setSelected(step == STEP_PHONE_INPUT);
        stepNumber2.setSelected(step == STEP_CONFIRM_CODE);
        stepNumber3.setSelected(step == STEP_RESET_PASSWORD);
        stepNumber4.setSelected(step == STEP_FINISH);

        stepNumber1.setTypeface(step == STEP_PHONE_INPUT ? fontKrBold : fontKrDemilight);
        stepNumber2.setTypeface(step == STEP_CONFIRM_CODE ? fontKrBold : fontKrDemilight);
        stepNumber3.setTypeface(step == STEP_RESET_PASSWORD ? fontKrBold : fontKrDemilight);
        stepNumber4.setTypeface(step == STEP_FINISH ? fontKrBold : fontKrDemilight);
    }

    private void submitStep() {
        // The email method ignores currentStep entirely and returns before the phone switch runs.
        if (emailRadio.isChecked()) {
            String id = idInput.getText().toString();
            String email = emailInput.getText().toString();

            // Only the email is validated here; the id is sent exactly as typed.
            if (InputValidator.validateEmailField(this, emailInput, email)) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

                AuthApi.findPassword(this, FIND_ID_KEY, id, email);
            }

            return;
        }

        switch (currentStep) {
            case STEP_PHONE_INPUT:
                // This step sends nothing; it stores the number, shows it masked, and moves to the
                // confirm step, where the user asks for the SMS.
                phoneNumber = phoneInput.getText().toString();
                if (InputValidator.validatePhoneField(this, phoneInput, phoneNumber)) {
                    // Mask the middle digits of the phone number for display
                    String mark = new StringBuilder(phoneInput.getText().toString()).replace(3, 7, "****").toString();
                    phoneMarkText.setText(getString(R.string.auth_find_password_phone_mark, mark));
                    currentStep = STEP_CONFIRM_CODE;
                    showStep(currentStep);
                }

                break;

            case STEP_CONFIRM_CODE:
                String code = confirmCodeInput.getText().toString();
                // Length is the only check: empty input gets its own message, and anything not
                // exactly 6 characters gets the generic invalid-code message.
                if (code.length() == 0) {
                    Toast.makeText(this, getText(R.string.auth_invalid_code_empty), Toast.LENGTH_LONG).show();
                } else if (code.length() != 6) {
                    Toast.makeText(this, getText(R.string.auth_invalid_code), Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    // The move to the reset step happens in onSendConfirmCode, and only when the
                    // response body code is 200.
                    AuthApi.sendConfirmCode(this, FIND_ID_KEY, phoneNumber, code);
                }

                break;

            case STEP_RESET_PASSWORD:
                String newPassword = newPasswordInput.getText().toString();
                String passwordConfirm = confirmPasswordInput.getText().toString();

                if (InputValidator.validatePasswordConfirm(this, newPasswordInput, confirmPasswordInput, newPassword, passwordConfirm)) {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // resetPassword receives the value returned by sha512Hex, not the typed text;
                    // the match check above compares the typed forms.
                    newPassword = AuthApi.sha512Hex(newPassword);
                    AuthApi.resetPassword(this, FIND_ID_KEY, phoneNumber, newPassword);
                }

                break;

            case STEP_FINISH:
                // In the finish step the submit button is labelled as a back action by
                // onResetPassword, so pressing it closes the screen.
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.select_email:
                emailInput.requestFocus();

                if (currentStep == STEP_CONFIRM_CODE || currentStep == STEP_RESET_PASSWORD) {
                    TwoButtonDialog twoButtonDialog = new TwoButtonDialog(this, R.string.auth_find_password_change);
                    twoButtonDialog.setSecondButton(R.string.proceed, (dialog, which) -> {
                        currentStep = STEP_PHONE_INPUT;
                        updateMethodViews(checkedId);
                        resetConfirmButton();
                        dialog.dismiss();
                    });
                    twoButtonDialog.setFirstButton(R.string.not_proceed, (dialog, which) -> {
                        phoneRadio.setChecked(true);
                        dialog.dismiss();
                    });

                    twoButtonDialog.setCancelable(false);
                    twoButtonDialog.show();
                } else {
                    updateMethodViews(checkedId);
                }

                // At the finish step the email view shows the back button again and relabels
                // submit, which undoes what the select_phone case and onResetPassword set.
                if (currentStep == STEP_FINISH) {
                    backButton.setVisibility(View.VISIBLE);
                    submitButton.setText(R.string.auth_hand_out);
                }

                break;

            case R.id.select_phone:
                // showStep runs on every return to phone, so a reset to phone input made while
                // email was selected takes effect here.
                showStep(currentStep);
                updateMethodViews(checkedId);

                if (currentStep == STEP_PHONE_INPUT) {
                    phoneInput.requestFocus();
                } else if (currentStep == STEP_FINISH) {
                    // Matches onResetPassword: at the finish step the phone view hides the
                    // separate back button and submit acts as back.
                    backButton.setVisibility(View.GONE);
                    submitButton.setText(R.string.auth_back);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.auth_find_password_submit:
                submitStep();
                break;

            case R.id.auth_find_password_req_confirm_number:
                // Uses the number stored at step one, and the request goes out before the loading
                // dialog is shown; while the countdown runs the button is not clickable.
                AuthApi.sendSmsResetPassword(this, FIND_ID_KEY, phoneNumber);
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                break;
        }
    }

    /**
     * An httpStatus of -1 is checked first and gets the network-required message, since the
     * generic non-200 branch would otherwise catch it. Only a response body code of 200 starts the
     * countdown.
     */
    @com.squareup.otto.Subscribe
    public void onSendSmsResetPassword(AuthDTO.SendSmsResetPassword result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result.httpStatus == -1) {
            Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
            return;
        }

        if (result.httpStatus != 200 || result.response == null) {
            Toast.makeText(this, getText(R.string.auth_send_sms_fail), Toast.LENGTH_LONG).show();
            return;
        }

        if (result.response.code == 200) {
            startCountdown();
        } else {
            Toast.makeText(this, getText(R.string.auth_send_sms_fail), Toast.LENGTH_LONG).show();
        }
    }

    @com.squareup.otto.Subscribe
    public void onFindPasswordComplete(AuthDTO.FindPassword result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (result.httpStatus) {
            case 200:
                if (result.response != null && result.response.code == 200) {
                    Toast.makeText(this, R.string.auth_guide_find_password_email_sent, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, R.string.alert_send_reset_email_failed, Toast.LENGTH_LONG).show();
                }

                break;

            case -1:
                Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(this, R.string.alert_send_reset_email_failed, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onSendConfirmCode(AuthDTO.SendConfirmCode result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result.httpStatus == -1) {
            Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
            resetConfirmButton();
            return;
        }

        if (result.httpStatus != 200 || result.response == null) {
            Toast.makeText(this, getText(R.string.auth_send_code_fail), Toast.LENGTH_LONG).show();
            resetConfirmButton();
            return;
        }

        switch (result.response.code) {
            case 200:
                currentStep = STEP_RESET_PASSWORD;
                showStep(currentStep);
                break;

            case 612:
                Toast.makeText(this, getText(R.string.auth_send_code_expired), Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(this, getText(R.string.auth_send_code_fail), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onResetPassword(AuthDTO.ResetPassword result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result.httpStatus == -1) {
            Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
            return;
        }

        if (result.httpStatus != 200 || result.response == null) {
            Toast.makeText(this, getText(R.string.auth_guide_password_change_fail), Toast.LENGTH_LONG).show();
            return;
        }

        if (result.response.code == 200) {
            findViewById(R.id.back).setVisibility(View.GONE);
            submitButton.setText(R.string.auth_back);
            currentStep = STEP_FINISH;
            showStep(currentStep);
        } else {
            Toast.makeText(this, getText(R.string.auth_guide_password_change_fail), Toast.LENGTH_LONG).show();
        }
    }
}
