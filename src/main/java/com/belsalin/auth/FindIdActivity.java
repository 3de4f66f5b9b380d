package com.belsalin.auth;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.BaseActivity;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.sync.word.AuthApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;

/**
 * ID 찾기 처리를 위한 {@link android.app.Activity} 클래스
 */
public class FindIdActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Fixed for this class during one process run. It is passed to findId as this screen's request
     * code.
     */
    private static final int requestCode = FindIdActivity.class.hashCode();

    private EditText emailInput;
    private LoadingDialog loadingDialog;

    /**
     * 클릭 처리
     * <ul>
     * <li><b>back</b> : 화면 종료</li>
     * <li><b>auth_find_id_submit</b> : ID 찾기 요청</li>
     * </ul>
     *
     * @param view click view
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.auth_find_id_submit:
                requestFindId();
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_id);

        this.emailInput = (EditText) findViewById(R.id.auth_find_id_email);
        // Routes the keyboard action to onEditorAction, so Done submits the same way the button
        // does.
        this.emailInput.setOnEditorActionListener((v, actionId, event) -> FindIdActivity.this.onEditorAction(v, actionId, event));

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.auth_find_id_submit).setOnClickListener(this);

        InputValidator.addEmailWatcher(this.emailInput);
    }

    /**
     * edit text keyboard 입력 처리
     *
     * <ul>
     * <li><b>IME_ACTION_DONE</b> : ID 찾기 요청</li>
     * </ul>
     *
     * @param v        {@link TextView}
     * @param actionId IME action ID
     * @param event    {@link KeyEvent}
     * @return 입력 처리 여부
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE: {
                // Only Done is consumed. Other actions return false so the default IME handling
                // still runs.
                handled = true;
                requestFindId();
                break;
            }
            default:
        }

        return handled;
    }

    /**
     * ID 찾기 요청
     * <p>
     * 입력된 이메일이 유효하면 해당 이메일로 ID 찾기 요청 전송
     */
    private void requestFindId() {
        String email = emailInput.getText().toString();
        // The request is sent only when the email field passes validation. The dialog is shown
        // just before sending and dismissed in onFindIdComplete.
        if (InputValidator.validateEmailField(this, emailInput, email)) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            AuthApi.findId(this, requestCode, email);
        }
    }

    /**
     * ID 찾기 요청후 응답 처리
     * <ul>
     * <li>성공 : 응답 메세지 표시</li>
     * <li>실패 : 에러 메세지 (네트워크 관련, 전송 실패)</li>
     * </ul>
     *
     * @param data 서버 응답
     */
    @com.squareup.otto.Subscribe
    public void onFindIdComplete(AuthDTO.FindID data) {
        loadingDialog.dismiss();

        // httpStatus -1 : 네트워크 연결 없음
        if (data.httpStatus == -1) {
            Toast.makeText(this, R.string.network_required_featured, Toast.LENGTH_LONG).show();
        } else if (data.httpStatus != 200 || data.response == null || data.response.code != 200) {
            Toast.makeText(this, R.string.alert_send_id_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.auth_guide_find_id_email_sent, Toast.LENGTH_LONG).show();
            // The screen closes only after the server confirms success.
            finish();
        }
    }

    /**
     * activity 명 반환
     *
     * @return Find ID
     */
    @Override
    protected String getScreenName() {
        return "Find ID";
    }
}
