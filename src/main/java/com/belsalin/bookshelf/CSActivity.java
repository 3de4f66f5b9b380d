/*
 * Builds a support-contact screen: it fills four text views with the phone number, an email link,
 * the device model with its Android release, and the app version name, then closes when the back
 * view is tapped. The theme is chosen from the screen size before the activity is created, so that
 * step must stay first in onCreate.
 */
package com.belsalin.bookshelf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.belsalin.BaseActivity;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;

public class CSActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the layout is inflated with this theme;
        // normal-size screens get the base theme and the others get the dialog theme.
        setTheme(ScreenUtils.isNormalScreenSize(this) ? R.style.BaseTheme : R.style.DialogTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cs);

        TextView phoneNumber = (TextView) findViewById(R.id.cs_phone_number);
        TextView email = (TextView) findViewById(R.id.cs_email_send);
        TextView model = (TextView) findViewById(R.id.cs_device_content);
        TextView version = (TextView) findViewById(R.id.cs_version_content);

        // toString drops the HTML spans, so the phone number shows as plain text, while the email
        // below keeps its spans and links.
        phoneNumber.setText(Html.fromHtml(getString(R.string.cs_phone_number)).toString());
        phoneNumber.setLinkTextColor(getResources().getColor(R.color.info_color_primary));

        email.setText(Html.fromHtml(getString(R.string.cs_email_content)));
        email.setLinkTextColor(getResources().getColor(R.color.info_color_primary));

        model.setText(getString(R.string.cs_device_content, Build.MODEL, "android " + Build.VERSION.RELEASE));
        version.setText(getVersionName());

        findViewById(R.id.cs_back).setOnClickListener(this);
    }

    @Override protected String getScreenName() { return "CSCenter"; }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cs_back) finish();
    }

    /**
     * @return The app version.
     */
    private String getVersionName() {
        // Stays empty when the package lookup throws, so the version view shows a blank text and
        // the screen still opens.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
