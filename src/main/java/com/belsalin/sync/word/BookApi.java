/*
 * Book endpoints called with the stored access key. fetchBookDetail and fetchBookList post BookDTO
 * events through handleResult, so a 401 starts access-key renewal, while transport failures post
 * the same type with -1. updateProgress sends progress and posts nothing.
 */
package com.belsalin.sync.word;

import android.content.Context;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.rest.delivery.BookDTO;
import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.BookResponse;
import com.belsalin.rest.response.BooksResponse;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookApi extends BaseApi {

    /**
     * Fire-and-forget: time is sent with bookId and the access key via requestBookAccess. Both
     * callbacks ignore the outcome, so failures and 401s are not reported and no renewal happens.
     */
    public static void updateProgress(Context context, String bookId, int time) {
        String accessToken = UserSession.get(context, "access_key");

        com.belsalin.api.BookApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.BookApi.class);
        api.requestBookAccess(bookId, accessToken, time)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Loads one book with the stored access key. BookQueryApi.fetchBookDetail is the variant that
     * calls fetchSampleBook without one.
     */
    public static void fetchBookDetail(final Context context, final int origin, String bookId) {
        com.belsalin.api.BookApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.BookApi.class);
        api.fetchBook(bookId, UserSession.get(context, "access_key"))
                .enqueue(new Callback<BookResponse>() {
                    @Override
                    public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                        BookDTO.Detail dto = new BookDTO.Detail(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<BookResponse> call, Throwable t) {
                        EventBus.post(new BookDTO.Detail(-1));
                    }
                });
    }

    /**
     * Lists the books for the stored access key and posts them as BookDTO.List.
     */
    public static void fetchBookList(final Context context, final int origin) {
        com.belsalin.api.BookApi api = ErrorAwareApiClient.createRetrofit().create(com.belsalin.api.BookApi.class);
        api.fetchBooks(UserSession.get(context, "access_key"))
                .enqueue(new Callback<BooksResponse>() {
                    @Override
                    public void onResponse(Call<BooksResponse> call, Response<BooksResponse> response) {
                        BookDTO.List dto = new BookDTO.List(response.code(), response.body());
                        handleResult(context, origin, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<BooksResponse> call, Throwable t) {
                        EventBus.post(new BookDTO.List(-1));
                    }
                });
    }
}
