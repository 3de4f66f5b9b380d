/*
 * Shows a purchase screen with a banner and three actions: go back, return to login, or open the
 * store page in a browser. Returning to login posts a PreviewPrefsEmpty event, which
 * SampleBookshelfActivity handles by clearing the sample session and opening login. Opening the
 * store sets the purchased flag, which makes SampleBookshelfActivity finish itself in onStop.
 */
package com.belsalin.bookshelf;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.event.PreviewPrefs;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;

public class PurchaseActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        findViewById(R.id.purchase_back).setOnClickListener(this);
        findViewById(R.id.purchase_back_login).setOnClickListener(this);
        findViewById(R.id.purchase_web).setOnClickListener(this);
        ImageView bannerImg = (ImageView) findViewById(R.id.purchase_banner);
        bannerImg.setImageDrawable(getResources().getDrawable(R.drawable.purchase_banner_retail));
    }

    @Override
    protected String getScreenName() {
        return "Purchase";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchase_back:
                finish();
                break;
            case R.id.purchase_back_login:
                EventBus.post(new PreviewPrefs.PreviewPrefsEmpty());
                finish();
                break;
            case R.id.purchase_web:
                ActivityLauncher.openUrl(PurchaseActivity.this, "https://www.bookstore.example/dealer/new/DEALER_ID");
                // The flag is set as soon as the store page is opened, not when a purchase
                // completes.
                PreviewPrefs.setPurchased(PurchaseActivity.this, true);
                finish();
                break;
        }
    }
}
