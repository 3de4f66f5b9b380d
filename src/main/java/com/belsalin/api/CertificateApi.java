/*
 * Declares three calls that all POST to the same certificate path and differ only in what goes
 * with accessKey: nothing, a userId, or an email.
 */
package com.belsalin.api;

import com.belsalin.rest.response.BaseResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CertificateApi {

    /**
     * Returns the raw ResponseBody instead of a Gson-parsed object, so the caller reads the bytes
     * and must close the body.
     */
    @FormUrlEncoded
    @POST("certificate")
    Call<ResponseBody> requestCertificate(
            @Field("accessKey") String accessKey
    );

    /**
     * parentAccessKey is sent as accessKey and userAccessKey as userId.
     */
    @FormUrlEncoded
    @POST("certificate")
    Call<BaseResponse> sendCertificateForUser(
            @Field("accessKey") String parentAccessKey,
            @Field("userId") String userAccessKey
    );

    @FormUrlEncoded
    @POST("certificate")
    Call<BaseResponse> sendCertificateEmail(
            @Field("accessKey") String accessKey,
            @Field("email") String email
    );

}
