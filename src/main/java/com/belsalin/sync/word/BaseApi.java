/*
 * Shared helpers for the API wrappers. getAndroidId reads the device's Android ID, and
 * handleResult is the single point where a response event is either posted or, on 401, replaced by
 * an access-key renewal.
 */
package com.belsalin.sync.word;

import android.content.Context;
import android.provider.Settings;

import com.belsalin.rest.delivery.AbsDTO;
import com.belsalin.rest.response.dao.User;
import com.taldaro.event.EventBus;

public abstract class BaseApi {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void handleResult(final Context context, final int origin, int statusCode, AbsDTO dto) {
        // An expired access key is renewed by logging in again, except for the sample user
        if (statusCode == 401) {
            if (!User.isSampleUser(context)) {
                AuthApi.renewAccessKey(context, origin);
            } else {
                EventBus.post(dto);
            }
            // Returning here means a renewing user never gets the original DTO; only the
            // AccessKeyRenewed event follows.
            return;
        }

        EventBus.post(dto);
    }
}
