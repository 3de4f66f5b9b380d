/*
 * Base activity for book containers. It inherits purchase handling, starts Reporter on create and
 * stops it when finishing, and checks whether a launching intent names a downloaded book.
 */
package com.taldaro.container;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldaro.database.DownloadDao;
import com.taldaro.tracking.Reporter;

public abstract class AbsContainerActivity extends AbsPurchaseActivity {
    /**
     * Static, so the value outlives the instance. onDestroy sets it when the activity is destroyed
     * without finishing, as on a configuration change, and the next instance reads it through
     * isRecreating.
     */
    private static boolean recreating;

    protected boolean hasBookExtras(Intent intent) {
        String stringExtra = intent.getStringExtra("xmlUrl");
        String stringExtra2 = intent.getStringExtra("bid");
        // Both bid and xmlUrl must be non-empty, and the bid must also have a stored download.
        return areBookExtrasValid(stringExtra2, stringExtra) && isBookAvailable(stringExtra2);
    }

    protected boolean isBookAvailable(String str) {
        return DownloadDao.getInstance(this).hasDownload(str);
    }

    protected boolean hasUriScheme(Intent intent, String str) {
        Uri data;
        // A null intent, null data or a different scheme all give false. The scheme match is
        // case-sensitive.
        return (intent == null || (data = intent.getData()) == null || !str.equals(data.getScheme())) ? false : true;
    }

    protected boolean isRecreating() {
        return recreating;
    }

    protected boolean areBookExtrasValid(String str, String str2) {
        return str != null && str.length() > 0 && str2 != null && str2.length() > 0;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Reporter.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recreating = !isFinishing();
        if (isFinishing()) {
            Reporter.stop(this);
        }
    }
}
