/*
 * Base class for the app's screens. On normal-size devices it fixes the orientation according to
 * each subclass's screen name. It also ties reporting, event-bus registration and usage-statistics
 * pause and resume to the activity lifecycle.
 */
package com.belsalin;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mobstat.StatService;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.tracking.Reporter;

public abstract class BaseActivity extends AppCompatActivity {

    protected static final int REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On other screen sizes no orientation is requested. On normal-size screens the MDR
        // warm-up and wrap-up screens are held in landscape and all others in portrait.
        // getScreenName runs here, inside onCreate, so a subclass must be able to return it before
        // its own onCreate sets any fields.
        if (ScreenUtils.isNormalScreenSize(this)) {
            try {
                if (getScreenName() != null &&
                        (getScreenName().equals(Constants.ScreenNames.mdrWarmUp) || getScreenName().equals(Constants.ScreenNames.mdrWrapUp))) {
                    // Landscape mode
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // portrait mode
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } catch (final IllegalStateException e) {
                // ignored: the orientation is left unchanged
            }
        }

        Reporter.start(this);
        // Every subclass stays registered from onCreate until onDestroy unregisters it.
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Reporter.stop(this);
        EventBus.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    protected abstract String getScreenName();
}
