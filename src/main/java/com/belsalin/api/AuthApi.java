/*
 * Declares the account, login, password and SMS verification endpoints as a Retrofit service, each
 * path resolved against the base URL of whichever Retrofit instance creates it. All methods but
 * one send their arguments as a form-encoded body; the profile photo update is multipart. Each
 * method only returns an unexecuted Call, so nothing reaches the server until the caller runs
 * execute or enqueue. Calls tied to a signed-in user send their key in a field named accessKey.
 */
package com.belsalin.api;

import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.CityResponse;
import com.belsalin.rest.response.LoginResponse;
import com.belsalin.rest.response.ProfileResponse;
import com.belsalin.rest.response.UserResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

public interface AuthApi {

    /**
     * Each argument becomes a form field under its annotation name; birthday (a long) and area (an
     * int) are written as their decimal text.
     */
    @FormUrlEncoded
    @POST("auth/registration")
    Call<BaseResponse> register(@Field("id") String id,
                                @Field("name") String name,
                                @Field("password") String password,
                                @Field("email") String email,
                                @Field("birthday") long birthday,
                                @Field("parent_name") String parent_name,
                                @Field("parent_phone") String parent_phone,
                                @Field("area") int area
    );

    /**
     * The parameter named profileId is sent under the field name accessKey, as in fetchUserInfo
     * and changePassword.
     */
    @FormUrlEncoded
    @POST("auth/delete_profile")
    Call<BaseResponse> deleteProfile(
            @Field("accessKey") String profileId
    );

    @FormUrlEncoded
    @POST("auth/userinfo")
    Call<UserResponse> fetchUserInfo(
            @Field("accessKey") String profileId
    );

    /**
     * Shares the password/reset/sms path prefix and the phone field with sendSmsResetCode; the
     * same phone value has to be sent to both.
     */
    @FormUrlEncoded
    @POST("password/reset/sms/confirm")
    Call<BaseResponse> confirmSmsResetCode(
            @Field("phone") String phone,
            @Field("code") String code
    );

    /**
     * Besides id and password, the device id, operating system and model travel in the same form
     * body.
     */
    @FormUrlEncoded
    @POST("auth/login")
    Call<LoginResponse> login(@Field("id") String id,
                              @Field("password") String password,
                              @Field("deviceid") String deviceId,
                              @Field("os") String os,
                              @Field("model") String model
    );

    @FormUrlEncoded
    @POST("auth/find_id")
    Call<BaseResponse> findId(@Field("email") String email);


    /**
     * The image part name carries embedded quotes so Retrofit's header reads form-data;
     * name="file"; name="photo"; filename="image.jpg", giving the part a filename; accessKey is
     * also a RequestBody part, so callers must wrap the text themselves.
     */
    @Multipart
    @POST("auth/update_profile")
    Call<ProfileResponse> updateProfile(@Part("accessKey") RequestBody accessKey,
                                        @Part("file\"; name=\"photo\"; filename=\"image.jpg") RequestBody image);

    @FormUrlEncoded
    @POST("password/reset/sms/send")
    Call<BaseResponse> sendSmsResetCode(
            @Field("phone") String phone
    );

    /**
     * Uses the same os and deviceid field names as login.
     */
    @FormUrlEncoded
    @POST("auth/pushtoken")
    Call<BaseResponse> registerPushToken(@Field("accessKey") String accessKey,
                                         @Field("os") String os,
                                         @Field("deviceid") String deviceId,
                                         @Field("token") String token);

    /**
     * A PUT with a form body: the old password goes under the field name password and the new one
     * under newPassword.
     */
    @FormUrlEncoded
    @PUT("auth/change_password")
    Call<BaseResponse> changePassword(@Field("accessKey") String profileId,
                                      @Field("password") String oldPassword,
                                      @Field("newPassword") String newPassword,
                                      @Field("deviceid") String deviceId
    );

    @FormUrlEncoded
    @POST("verify/sms/send")
    Call<BaseResponse> sendSmsVerification(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("auth/find_area")
    Call<CityResponse> findArea(@Field("keyword") String keyword);

    @FormUrlEncoded
    @POST("auth/find_password")
    Call<BaseResponse> findPassword(@Field("id") String id, @Field("email") String email);

    /**
     * Another PUT with a form body; birthday and area are sent as decimal text, as in register.
     */
    @FormUrlEncoded
    @PUT("auth/update")
    Call<BaseResponse> updateUser(
            @Field("accessKey") String accessKey,
            @Field("name") String name,
            @Field("birthday") long birthday,
            @Field("email") String email,
            @Field("area") int area,
            @Field("parent_phone") String parent_phone
    );


    /**
     * Parsed as a LoginResponse, not a BaseResponse, so the reply is read with the login response
     * type.
     */
    @FormUrlEncoded
    @POST("auth/logout")
    Call<LoginResponse> logout(@Field("accessKey") String accessKey,
                               @Field("deviceid") String deviceId);

    @FormUrlEncoded
    @POST("auth/validate")
    Call<BaseResponse> validateId(@Field("id") String id);

    @FormUrlEncoded
    @POST("password/reset")
    Call<BaseResponse> resetPassword(@Field("phone") String phone, @Field("password") String password);

    /**
     * Takes code before phone, the reverse of confirmSmsResetCode, so callers must follow this
     * method's own argument order.
     */
    @FormUrlEncoded
    @POST("verify/sms/confirm")
    Call<BaseResponse> confirmSmsVerification(@Field("code") String code, @Field("phone") String phone);


}
