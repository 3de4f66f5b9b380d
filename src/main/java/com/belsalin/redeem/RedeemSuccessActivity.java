/*
 * Shows the product just redeemed, read from the "product" intent extra, with its title, summary,
 * cover and expiry date. It also starts a book list fetch tagged with the bookshelf request code.
 * All three buttons finish the screen, and one first reopens the redeem screen for another code; a
 * Flags event also closes it.
 */
package com.belsalin.redeem;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.event.Flags;
import com.belsalin.rest.response.dao.Product;
import com.belsalin.sync.word.BookApi;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;
import com.taldaro.wrapper.Baskia;

import java.util.Calendar;

public class RedeemSuccessActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected String getScreenName() {
		return "RedeemSuccess";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.redeem_success_close:
				finish();
				break;

			case R.id.redeem_do_another:
				ActivityLauncher.openRedeem(this);
				finish();
				break;

			case R.id.redeem_show_bookshelf:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setTheme(ScreenUtils.isNormalScreenSize(this) ? R.style.BaseTheme : R.style.DialogTheme);

		super.onCreate(bundle);

		setContentView(R.layout.activity_redeem_success);

		Product product = getIntent().getParcelableExtra("product");

		// Without the extra the views keep their layout defaults, but the buttons are still wired
		// and the fetch still runs.
		if (product != null) {
			ImageView cover = findViewById(R.id.redeem_success_cover);
			TextView title = findViewById(R.id.redeem_success_title);
			TextView summary = findViewById(R.id.redeem_success_summary);

			title.setText(product.title);
			summary.setText(product.summary);

			if (product.is_perpetual) {
				findViewById(R.id.redeem_success_expired).setVisibility(View.GONE);
			} else {
				TextView expire = findViewById(R.id.redeem_success_expire_date);

				Calendar calendar = Calendar.getInstance();
				// expired_date is read as epoch milliseconds and shown in the device's time zone.
				calendar.setTimeInMillis(product.expired_date);

				int year = calendar.get(Calendar.YEAR);
				// Calendar months start at 0, so January gives 0 + 1 = 1 for display.
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				expire.setText(getString(R.string.redeem_expired, year, month, day));
			}

			// A null or empty image value leaves the cover as laid out.
			if (!TextUtils.isEmpty(product.image)) {
				Baskia.loadImage(this, cover, product.image);
			}
		}

		findViewById(R.id.redeem_success_close).setOnClickListener(this);
		findViewById(R.id.redeem_do_another).setOnClickListener(this);
		findViewById(R.id.redeem_show_bookshelf).setOnClickListener(this);

		// Runs on every creation, before any button is pressed, and uses BookshelfActivity's
		// request code rather than one of this screen's own.
		BookApi.fetchBookList(this, BookshelfActivity.REQUEST_CODE);
	}

	@Subscribe
	public void onLogout(Flags flags) {
		finish();
	}

}
