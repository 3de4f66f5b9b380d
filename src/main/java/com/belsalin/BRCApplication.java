/*
 * Sets up the process at startup. It loads secondary dex files, reads server URLs and the login
 * mode from resources, starts usage statistics, and subscribes to the event bus. Error events from
 * the bus drive the download methods inherited from BaseApplication.
 */
package com.belsalin;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.squareup.otto.Subscribe;

import com.baidu.mobstat.StatService;
import com.taldaro.BaseApplication;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.session.UserSession;

public class BRCApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate runs, so that classes in secondary dex
        // files can load during startup.
        MultiDex.install(this);
    }

    @Override
    @Subscribe
    public void onCancelDownload(Events.Errors.InvalidName name) {
        pauseDownload(name.name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Loaded first so that nothing later in startup reads the fallback URLs.
        AppConfig.loadServerUrls(this);
        UserSession.setLoggedIn(getResources().getBoolean(R.bool.login_based));

        // Registration lets the three @Subscribe handlers receive events until onTerminate
        // unregisters them.
        EventBus.register(this);

        StatService.setAuthorizedState(this, false);
        StatService.start(this);
    }

    @Override
    @Subscribe
    public void onRemoveDownload(Events.Errors.MissingFile file) {
        pauseDownload(file.path);
    }

    @Override
    @Subscribe
    public void onStartDownload(Events.Errors.Failure error) {
        enqueueDownload(error.item);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        EventBus.unregister(this);
    }
}
