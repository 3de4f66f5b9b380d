/*
 * Declares one GET to notification that sends the user's accessKey as a query parameter and parses
 * a NotificationResponse.
 */
package com.belsalin.api;

import com.belsalin.rest.response.NotificationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NotificationApi {

    @GET("notification")
    Call<NotificationResponse> fetchNotifications(
            @Query("accessKey") String accessKey
    );

}
