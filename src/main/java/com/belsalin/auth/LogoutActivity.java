/*
 * Shows a logout confirmation in the shared dialog_common layout. Confirming posts a Flags event
 * on the EventBus and closes; cancelling only closes.
 */
package com.belsalin.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsalin.BaseActivity;
import com.belsalin.event.Flags;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;

public class LogoutActivity extends BaseActivity implements View.OnClickListener {

    private void logout() {
        // Flags(true, false): BookshelfActivity.onLogout clears the session and opens login without
        // the forced-logout dialog, because complete is false. ProfileActivity closes on any Flags.
        EventBus.post(new Flags(true, false));
        // Finishes after posting, so the dialog is gone once listeners react.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_positive:
                logout();
                break;
            case R.id.btn_negative:
                // Cancel posts nothing, so no logout listeners run.
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the generic dialog layout; every text is filled in below.
        setContentView(R.layout.dialog_common);
        TextView title = (TextView) findViewById(R.id.dialog_title);
        TextView message = (TextView) findViewById(R.id.dialog_message);
        Button positive = (Button) findViewById(R.id.btn_positive);
        Button negative = (Button) findViewById(R.id.btn_negative);

        title.setText(getString(R.string.logout_title));
        message.setText(getString(R.string.logout_text));
        positive.setText(getString(R.string.proceed));
        negative.setText(getString(R.string.not_proceed));

        // The button group and title are set visible here rather than relying on the layout's
        // default visibility.
        findViewById(R.id.btn_group).setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);

        positive.setOnClickListener(this);
        negative.setOnClickListener(this);
    }

    @Override
    protected String getScreenName() {
        return "Logout";
    }
}
