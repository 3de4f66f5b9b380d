/*
 * Screen that takes a redeem code, submits it to the server and shows a loading dialog while it
 * waits. A submit click sends the trimmed code through submitCode when a network is available. The
 * bus then delivers a ProductDTO.Redeem result to onProductRedeemed, which dismisses the dialog
 * and either opens the success screen or shows a toast for the returned code. A successful access
 * key renewal tagged with this screen's request code resubmits the code, and a failed renewal
 * posts Flags.
 */
package com.belsalin.redeem;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.delivery.ProductDTO;
import com.belsalin.rest.response.RedeemResponse;
import com.belsalin.sync.word.ProductApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.device.KeyboardUtils;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;

public class RedeemActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Tags requests from this screen so that onAccessKeyRenewed can tell its own renewals from
	 * those of other screens.
	 */
	private static final int REQUEST_CODE = RedeemActivity.class.hashCode();
	private static final String INTERNAL_VERSION_TAG = "@INTERNALV2";

	private EditText codeInput;

	private LoadingDialog loadingDialog;

	@Override
	protected String getScreenName() {
		return "Redeem";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.redeem_close:
				finish();
				break;

			case R.id.redeem_submit:
				String code = codeInput.getText().toString().trim();

				if (NetworkUtils.isNetworkAvailable(this)) {
					submitCode(code);
				} else {
					InfoDialog.InfoDialogShower.showRes(this, R.string.redeem_network_required_featured);
				}

				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate builds the window: the full theme on normal
		// screens, a dialog style otherwise.
		setTheme(ScreenUtils.isNormalScreenSize(this) ? R.style.BaseTheme : R.style.DialogTheme);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_redeem);

		codeInput = findViewById(R.id.redeem_input);

		findViewById(R.id.redeem_close).setOnClickListener(this);
		findViewById(R.id.redeem_submit).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadingDialog != null) {
			// Dismissing here keeps a dialog that is still showing from outliving the activity's
			// window.
			loadingDialog.dismiss();
		}
	}

	@Subscribe
	public void onLogout(Flags flags) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		KeyboardUtils.hideKeyboard(this, codeInput);
	}

	@Subscribe
	public void onProductRedeemed(ProductDTO.Redeem redeem) {
		loadingDialog.dismiss();

		RedeemResponse response = redeem.response;

		if (response != null) {
			// Only these codes are handled; any other code just closes the loading dialog and
			// shows no message.
			switch (response.code) {
				case 200:
					// On 200 the redeemed product goes to the success screen and this screen
					// closes.
					ActivityLauncher.openRedeemSuccess(this, response.redeem);
					finish();
					break;

				case 500:
					Toast.makeText(this, R.string.alert_redeem_code_invalid, Toast.LENGTH_LONG).show();
					break;

				case 501:
					Toast.makeText(this, R.string.alert_redeem_code_exceed_limit, Toast.LENGTH_LONG).show();
					break;

				case 502:
					Toast.makeText(this, R.string.alert_redeem_code_already_used, Toast.LENGTH_LONG).show();
					break;

				case 503:
					Toast.makeText(this, R.string.alert_redeem_code_collection_removed, Toast.LENGTH_LONG).show();
					break;

				case 1001:
					Toast.makeText(this, R.string.alert_redeem_code_expired, Toast.LENGTH_LONG).show();
					break;
			}
		} else {
			// # unknown error occurred
			Toast.makeText(this, R.string.alert_redeem_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Subscribe
	public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed accessKeyRenewed) {
		// A failed renewal (a network failure carries no request code) closes the loader and posts Flags,
		// the same event type onLogout handles.
		if (accessKeyRenewed.requestCode == REQUEST_CODE && accessKeyRenewed.success) {
			// Re-reads the field as typed, without the trim that onClick applies; a successful
			// renewal carrying another screen's request code matches neither branch and is
			// ignored.
			String code = codeInput.getText().toString();

			submitCode(code);

		} else if (!accessKeyRenewed.success) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			EventBus.post(new Flags(true, true));
		}
	}

	private void submitCode(String redeemKey) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			// Closing a dialog that is still showing keeps a single loader on screen when a
			// renewal triggers a resubmit.
			loadingDialog.dismiss();
		}

		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();

		ProductApi.redeem(this, REQUEST_CODE, redeemKey);
	}

}
