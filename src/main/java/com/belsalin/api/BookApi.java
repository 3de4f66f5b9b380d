/*
 * Declares the book list, single-book and book access endpoints; the books paths carry the user's
 * accessKey, while the sample/books paths send no key at all.
 */
package com.belsalin.api;

import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.BookResponse;
import com.belsalin.rest.response.BooksResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BookApi {

    @GET("books")
    Call<BooksResponse> fetchBooks(
            @Query("accessKey") String accessKey
    );

    /**
     * The bid argument fills the {bid} segment, URL-encoded by Retrofit because the Path
     * annotation does not mark it as already encoded.
     */
    @GET("books/{bid}")
    Call<BookResponse> fetchBook(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );

    @GET("sample/books")
    Call<BooksResponse> fetchSampleBooks();

    @GET("sample/books/{bid}")
    Call<BookResponse> fetchSampleBook(
            @Path("bid") String bid
    );

    /**
     * Unlike the GET calls, accessKey travels in the form body here, together with the stage
     * number as decimal text.
     */
    @FormUrlEncoded
    @POST("books/access/{bid}")
    Call<BaseResponse> requestBookAccess(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("stage") int stage

    );
}
