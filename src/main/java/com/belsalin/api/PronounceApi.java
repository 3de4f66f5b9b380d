/*
 * Declares the pronunciation recording, item and study time endpoints under mdr/, each keyed by a
 * bid in the path and sent with the user's accessKey. Reads and deletes use query parameters,
 * while uploads and updates use a multipart or form body.
 */
package com.belsalin.api;

import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.SoundResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PronounceApi {

    /**
     * bid fills the path and is also sent again as a part; the file part name embeds quotes so the
     * header reads name="file"; filename="audio.mp3".
     */
    @Multipart
    @POST("mdr/pronounce/{bid}")
    Call<SoundResponse> uploadPronunciation(
            @Path("bid") String bid,
            @Part("accessKey") RequestBody accessKey,
            @Part("bid") RequestBody contentId,
            @Part("sidx") RequestBody sidx,
            @Part("duration") RequestBody duration,
            @Part("file\"; filename=\"audio.mp3") RequestBody file
    );

    /**
     * Shares its path with uploadPronunciation and deletePronunciation; only the HTTP method tells
     * the three apart.
     */
    @GET("mdr/pronounce/{bid}")
    Call<BaseResponse> fetchPronunciation(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );

    @DELETE("mdr/pronounce/{bid}")
    Call<BaseResponse> deletePronunciation(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );

    /**
     * target is sent as a query parameter in decimal text.
     */
    @DELETE("mdr/{bid}")
    Call<BaseResponse> deleteMdrItem(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey,
            @Query("target") int target
    );

    @FormUrlEncoded
    @POST("mdr/{bid}")
    Call<BaseResponse> updateMdrStage(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("stage") int stage
    );

    /**
     * studyTime is a long, sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("mdr/read/{bid}")
    Call<BaseResponse> recordStudyTime(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("studytime") long studyTime
    );

}
