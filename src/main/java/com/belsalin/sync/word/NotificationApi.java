/*
 * Fetches the user's notifications with the stored access key and posts them as AlarmDTO.List.
 * Every HTTP answer goes through handleResult, and a transport failure posts the list with code
 * -1.
 */
package com.belsalin.sync.word;

import android.content.Context;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.rest.delivery.AlarmDTO;
import com.belsalin.rest.response.NotificationResponse;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationApi extends BaseApi {

    public static void loadAlarms(final Context context, final int origin) {
        com.belsalin.api.NotificationApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.NotificationApi.class);
        String accessToken = UserSession.get(context, "access_key");
        api.fetchNotifications(accessToken)
                .enqueue(new Callback<NotificationResponse>() {

                    @Override
                    public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                        // On a 401 for a non-sample user this DTO is dropped, and an
                        // AccessKeyRenewed event with the same origin follows instead.
                        AlarmDTO.List dto = new AlarmDTO.List(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<NotificationResponse> call, Throwable t) {
                        EventBus.post(new AlarmDTO.List(-1));
                    }
                });
    }
}
