package com.taldaro.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    /** The session lives in the "Users" preferences, the cached user id follows every write, and clear ends it. */
    @Test
    public void sessionIsStoredAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.putAll(app, new String[]{UserSession.USER_ID_KEY, "access_key"}, new String[]{"u-7", "k-7"});

        assertEquals("u-7", UserSession.getUserId(app));
        assertEquals("k-7", UserSession.get(app, "access_key"));
        assertEquals("k-7", app.getSharedPreferences(UserSession.PREFS_NAME, 0).getString("access_key", null));

        UserSession.clear(app);
        assertNull(UserSession.getUserId(app));
        assertNull(UserSession.get(app, "access_key"));
    }
}
