package com.belsalin.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsalin.BaseActivity;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;

/**
 * 비밀번호 변경 기능을 위한 {@link android.app.Activity} 클래스
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Fixed for this class during one process run. onAccessKeyRenewed compares against it.
     */
    private static final int requestCode = ChangePasswordActivity.class.hashCode();
    private EditText originalPasswordInput = null;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;
    private LoadingDialog loadingDialog;

    /**
     * click 처리
     * <ul>
     * <li><b>back</b> : 화면 종료</li>
     * <li><b>submit</b> : 비밀번호 지정</li>
     * </ul>
     *
     * @param v click 된 view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_back:
                finish();
                break;
            case R.id.change_password_submit:
                submitPasswordChange();
                break;
            default:
        }
    }

    /**
     * 생성 콜백
     *
     * @param savedInstanceState 초기화 정보
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the chosen theme applies to the window
        // and the inflated layout.
        setTheme(ScreenUtils.isNormalScreenSize(this) ? R.style.BaseTheme : R.style.DialogTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        this.originalPasswordInput = (EditText) findViewById(R.id.change_password_org);
        this.newPasswordInput = (EditText) findViewById(R.id.change_password_new);
        this.confirmPasswordInput = (EditText) findViewById(R.id.change_password_confirm);

        findViewById(R.id.change_password_back).setOnClickListener(this);
        findViewById(R.id.change_password_submit).setOnClickListener(this);

        InputValidator.addPasswordWatcher(this.originalPasswordInput);
        InputValidator.addPasswordWatcher(this.newPasswordInput);
        InputValidator.addPasswordWatcher(this.confirmPasswordInput);
    }

    /**
     * 로그아웃 처리
     *
     * @param flags 로그아웃 정보
     */
    @com.squareup.otto.Subscribe
    public void onLogout(Flags flags) {
        finish();
    }

    /**
     * 비밀번호 변경 진행 처리
     * <p>
     * 성공하면 비밀번호 저장 메서드 호출, 실패하면 상황에 맞는 토스트 메시지 보여줌
     *
     * @param response 전송 결과
     * @see #savePassword()
     */
    @com.squareup.otto.Subscribe
    public void onPasswordChanged(AuthDTO.ChangePassword response) {
        // The dialog is created in submitPasswordChange, so this handler expects a request to have
        // been sent from this screen.
        loadingDialog.dismiss();

        // -1 means no connection. For 200, the body code decides the result. Any other HTTP status
        // shows no message.
        switch (response.httpStatus) {
            case -1:
                // 네트워크 연결 없음
                Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
                break;
            case 200:
                // Body code 200 saves the password and closes the screen. 410 and 412 show their
                // own messages. Other codes show nothing and keep the screen open.
                if (response.response == null) {
                    break;
                }
                switch (response.response.code) {
                    case 200:
                        savePassword();
                        break;
                    case 410:
                        Toast.makeText(this, R.string.alert_change_password_unmatched, Toast.LENGTH_LONG).show();
                        break;
                    case 412:
                        Toast.makeText(this, R.string.alert_change_password_with_current, Toast.LENGTH_LONG).show();
                        break;
                    default:
                }
                break;
            default:
        }
    }

    /**
     * 입력 받은 새 비밀번호 저장하고 화면 종료
     *
     * @see #submitPasswordChange()
     */
    private void savePassword() {
        // The new password is read from the field when the response arrives, not when the request
        // was submitted. It is hashed with the same sha512Hex used for the request.
        String newPassword = this.newPasswordInput.getText().toString();
        String hexed = AuthApi.sha512Hex(newPassword);
        UserSession.put(this, "password", hexed);
        Toast.makeText(this, R.string.auth_guide_password_change_complete, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * 화면 명 반환
     *
     * @return 화면 name
     */
    @Override
    protected String getScreenName() {
        return "Change Password";
    }

    /**
     * 비밀번호 변경 request 전송
     *
     * @see #validateInputs(String, String)
     */
    private void submitPasswordChange() {
        String originpw = this.originalPasswordInput.getText().toString();
        String newpw = this.newPasswordInput.getText().toString();

        if (validateInputs(originpw, newpw)) {

            // An earlier dialog is dismissed before replacing it, so a repeat submit or the retry
            // from onAccessKeyRenewed leaves only one dialog showing.
            if (this.loadingDialog != null) {
                if (this.loadingDialog.isShowing()) {
                    this.loadingDialog.dismiss();
                }
            }

            this.loadingDialog = new LoadingDialog(this);
            this.loadingDialog.show();

            // Only the hashed values are passed to changePassword, never the typed text.
            String encryptedOldPassword = AuthApi.sha512Hex(originpw);
            String encryptedNewPassword = AuthApi.sha512Hex(newpw);
            AuthApi.changePassword(this, requestCode, encryptedOldPassword, encryptedNewPassword);
        }
    }

    /**
     * 입력값 체크
     *
     * @param originpw 기존 비빌번호
     * @param newpw    새 비밀번호
     * @return 비밀번호 변경 가능면 true, 아니면 false
     */
    private boolean validateInputs(String originpw, String newpw) {
        String confirm = this.confirmPasswordInput.getText().toString();
        // Short-circuits, so the confirm check runs only after the original password field passes.
        return InputValidator.validatePasswordField(this, this.originalPasswordInput, originpw)
                && InputValidator.validatePasswordConfirm(this, this.newPasswordInput, this.confirmPasswordInput, newpw, confirm);
    }

    /**
     * access key 갱신 결과 처리
     * <p>
     * 이 화면의 요청이 성공하면 비밀번호 변경을 다시 요청하고, 아니면 로그아웃 이벤트 전송
     *
     * @param data 서버 수신 결과
     * @see #submitPasswordChange()
     */
    @com.squareup.otto.Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed data) {
        // Retry happens only for a successful renewal tied to this screen's request code. The
        // retry re-reads and revalidates the current field values. A failed renewal, including one
        // for another screen, dismisses the dialog and posts a logout Flags. A successful renewal
        // for another screen is ignored.
        if (data.requestCode == requestCode && data.success) {
            submitPasswordChange();
        } else if (!data.success) {
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
            EventBus.post(new Flags(true, true));
        }
    }
}
