/*
 * Declares one form POST to redeem that sends the accessKey and the code under the field name
 * redeem, and parses a RedeemResponse.
 */
package com.belsalin.api;

import com.belsalin.rest.response.RedeemResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RedeemApi {

    @FormUrlEncoded
    @POST("redeem")
    Call<RedeemResponse> redeemCode(
            @Field("accessKey") String accessKey,
            @Field("redeem") String code
    );

}
