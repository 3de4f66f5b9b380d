/*
 * Entry screen that routes by the stored session. A signed-in user who is not a sample user goes
 * straight to the bookshelf with the launch link. Anyone else sees the splash layout for two
 * seconds and then lands on login.
 */
package com.belsalin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.belsalin.rest.response.dao.User;
import com.taldaro.brc.R;
import com.taldaro.session.UserSession;

public class BootstrapActivity extends Activity {

    private void finishWithAnimation() {
        openLoginAndFinish();
        // Runs after startActivity and finish; the zero resources turn off the transition
        // animation.
        overridePendingTransition(0, 0);
    }

    private void openBookshelfAndFinish(final User user, final Uri uri) {
        ActivityLauncher.openBookshelfWithUri(this, user, uri);
        finish();
    }

    private void openLoginAndFinish() {
        ActivityLauncher.openLogin(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = User.get(this);
        Intent intent = getIntent();

        // All three checks must hold. A session id with no stored User, or a sample account, falls
        // through to the splash.
        if (UserSession.getUserId(this) != null && user != null && !User.isSampleUser(this)) {
            openBookshelfAndFinish(user, intent.getData());
            return;
        }

        setContentView(R.layout.activity_splash);

        // A sample account's session and user data are wiped so the login screen starts with
        // nothing stored.
        if (user != null && User.isSampleUser(this)) {
            UserSession.clear(this);
            User.clear(this);
        }

        // The delay is 2000 milliseconds, on the Handler bound to this thread's looper.
        new Handler().postDelayed(this::finishWithAnimation, 2000);
    }
}
