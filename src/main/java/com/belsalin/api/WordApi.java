/*
 * Declares the word list, book word, word sentence and learned-mark endpoints, with word ids
 * passed as long path values. GET and DELETE calls carry accessKey as a query parameter, while
 * POST and PUT calls put it in the form body.
 */
package com.belsalin.api;

import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.WordResponse;
import com.belsalin.rest.response.WordSentenceResponse;
import com.belsalin.rest.response.WordsResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WordApi {

    @GET("words")
    Call<WordsResponse> fetchWords(
            @Query("accessKey") String accessKey
    );

    /**
     * Shares the words/{bid} path with fetchBookWords; POST adds a word and GET lists them.
     */
    @FormUrlEncoded
    @POST("words/{bid}")
    Call<WordResponse> addWord(
            @Path("bid") String bookId,
            @Field("accessKey") String accessKey,
            @Field("word") String word
    );

    /**
     * PUT marks and unmarkWordLearned's DELETE on the same path clears the mark.
     */
    @FormUrlEncoded
    @PUT("words/learn/{wordid}")
    Call<BaseResponse> markWordLearned(
            @Path("wordid") long id,
            @Field("accessKey") String accessKey
    );

    @GET("words/{bid}")
    Call<WordsResponse> fetchBookWords(
            @Path("bid") String contentId,
            @Query("accessKey") String accessKey
    );

    @DELETE("words/{wordid}")
    Call<BaseResponse> deleteWord(
            @Path("wordid") long id,
            @Query("accessKey") String accessKey
    );

    /**
     * The only call here that sends no accessKey.
     */
    @GET("words/sentence")
    Call<WordSentenceResponse> fetchWordSentence(
            @Query("word") String word
    );

    /**
     * Retrofit rejects FormUrlEncoded on a DELETE, which has no body, so accessKey goes in the
     * query instead of a form field.
     */
    @DELETE("words/learn/{wordid}")
    Call<BaseResponse> unmarkWordLearned(
            @Path("wordid") long id,
            @Query("accessKey") String accessKey
    );

}
