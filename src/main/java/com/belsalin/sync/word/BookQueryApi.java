/*
 * Book queries that read nothing from UserSession. Each builds its service with
 * createAuthRetrofit, given the current time in milliseconds as a string, calls a sample endpoint
 * and routes the result through BaseApi.handleResult. The class does not extend BaseApi, so
 * handleResult is named explicitly.
 */
package com.belsalin.sync.word;

import android.content.Context;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.rest.delivery.BookDTO;
import com.belsalin.rest.response.BookResponse;
import com.belsalin.rest.response.BooksResponse;
import com.taldaro.event.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookQueryApi {

    public static void fetchBookDetail(final Context context, final int origin, String bookId) {
        // A new Retrofit instance is created on every call, each with a fresh timestamp string.
        com.belsalin.api.BookApi bookApi = ErrorAwareApiClient.createAuthRetrofit(String.valueOf(System.currentTimeMillis())).create(com.belsalin.api.BookApi.class);
        bookApi.fetchSampleBook(bookId)
                .enqueue(new Callback<BookResponse>() {
                    @Override
                    public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                        BookDTO.Detail dto = new BookDTO.Detail(response.code(), response.body());
                        // Going through handleResult means a 401 here still starts renewAccessKey
                        // for a non-sample user, even though this request carried no access key.
                        BaseApi.handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<BookResponse> call, Throwable t) {
                        EventBus.post(new BookDTO.Detail(-1));
                    }
                });
    }

    public static void fetchSampleBooks(final Context context, final int origin) {
        com.belsalin.api.BookApi bookApi = ErrorAwareApiClient.createAuthRetrofit(String.valueOf(System.currentTimeMillis())).create(com.belsalin.api.BookApi.class);
        bookApi.fetchSampleBooks()
                .enqueue(new Callback<BooksResponse>() {
                    @Override
                    public void onResponse(Call<BooksResponse> call, Response<BooksResponse> response) {
                        // The list arrives as BookDTO.SampleList, a different type from the
                        // BookDTO.List posted by BookApi.fetchBookList, so subscribers can tell
                        // the two apart.
                        BookDTO.SampleList dto = new BookDTO.SampleList(response.code(), response.body());
                        BaseApi.handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<BooksResponse> call, Throwable t) {
                        EventBus.post(new BookDTO.SampleList(-1));
                    }
                });
    }
}
