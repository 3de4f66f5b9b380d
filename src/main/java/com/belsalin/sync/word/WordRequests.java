/*
 * Wraps the word endpoints of WordApi in static calls, each of which builds a Retrofit client,
 * enqueues one asynchronous request and reports the outcome as an event instead of a return value.
 * Any received HTTP response, whatever its status, becomes a WordDTO event built from the status
 * code and body. That event goes to handleResult, inherited from BaseApi, together with the
 * caller's request code. A transport failure skips handleResult and posts an event with code -1
 * straight to EventBus. Every call except loadSentences sends the access key stored in
 * UserSession.
 */
package com.belsalin.sync.word;

import android.content.Context;

import com.belsalin.api.ErrorAwareApiClient;
import com.belsalin.api.WordApi;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.BaseResponse;
import com.belsalin.rest.response.WordResponse;
import com.belsalin.rest.response.WordSentenceResponse;
import com.belsalin.rest.response.WordsResponse;
import com.taldaro.event.EventBus;
import com.taldaro.session.UserSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WordRequests extends BaseApi {

    public static void addWord(final Context context, final int requestCode, String term, String definition) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .addWord(term, UserSession.get(context, "access_key"), definition)
                .enqueue(new Callback<WordResponse>() {
                    @Override
                    public void onResponse(Call<WordResponse> call, Response<WordResponse> response) {
                        // Retrofit gives a null body for a non-success status, and the DTO
                        // receives it as is.
                        WordDTO.Added event = new WordDTO.Added(response.code(), response.body());
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<WordResponse> call, Throwable t) {
                        // The failure event has no body; code -1 marks a failure that produced no
                        // HTTP status.
                        EventBus.post(new WordDTO.Added(-1));
                    }
                });
    }

    public static void deleteWord(final Context context, final int requestCode, final int wordId) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .deleteWord(wordId, UserSession.get(context, "access_key"))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // wordId is final so the callback can attach it, which lets subscribers
                        // find the row the event refers to.
                        WordDTO.Deleted event = new WordDTO.Deleted(response.code(), response.body(), wordId);
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // Unlike the response path, this event receives only -1 and no word id.
                        EventBus.post(new WordDTO.Deleted(-1));
                    }
                });
    }

    public static void forgetWord(final Context context, final int requestCode, final int wordId) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .unmarkWordLearned(wordId, UserSession.get(context, "access_key"))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // Forgot maps to the unmark-learned endpoint, and the word id is attached
                        // as in deleteWord.
                        WordDTO.Forgot event = new WordDTO.Forgot(response.code(), response.body(), wordId);
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new WordDTO.Forgot(-1));
                    }
                });
    }

    public static void memorizeWord(final Context context, final int requestCode, final int wordId) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .markWordLearned(wordId, UserSession.get(context, "access_key"))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // Memorize maps to the mark-learned endpoint, and the word id is attached
                        // the same way.
                        WordDTO.Memorize event = new WordDTO.Memorize(response.code(), response.body(), wordId);
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        EventBus.post(new WordDTO.Memorize(-1));
                    }
                });
    }

    /**
     * Sentences for a term are fetched without the access key.
     */
    public static void loadSentences(final Context context, final int requestCode, String term) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .fetchWordSentence(term)
                .enqueue(new Callback<WordSentenceResponse>() {
                    @Override
                    public void onResponse(Call<WordSentenceResponse> call, Response<WordSentenceResponse> response) {
                        WordDTO.Sentences event = new WordDTO.Sentences(response.code(), response.body());
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<WordSentenceResponse> call, Throwable t) {
                        EventBus.post(new WordDTO.Sentences(-1));
                    }
                });
    }

    /**
     * loadWords and searchWords both post WordDTO.Words, so a subscriber cannot tell from the
     * event type which call produced it.
     */
    public static void loadWords(final Context context, final int requestCode) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .fetchWords(UserSession.get(context, "access_key"))
                .enqueue(new Callback<WordsResponse>() {
                    @Override
                    public void onResponse(Call<WordsResponse> call, Response<WordsResponse> response) {
                        WordDTO.Words event = new WordDTO.Words(response.code(), response.body());
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<WordsResponse> call, Throwable t) {
                        EventBus.post(new WordDTO.Words(-1));
                    }
                });
    }

    /**
     * Limits the word list to one book id; NoteActivity sends it alongside the book-detail
     * request.
     */
    public static void searchWords(final Context context, final int requestCode, String bookId) {
        ErrorAwareApiClient.createRetrofit().create(WordApi.class)
                .fetchBookWords(bookId, UserSession.get(context, "access_key"))
                .enqueue(new Callback<WordsResponse>() {
                    @Override
                    public void onResponse(Call<WordsResponse> call, Response<WordsResponse> response) {
                        WordDTO.Words event = new WordDTO.Words(response.code(), response.body());
                        handleResult(context, requestCode, response.code(), event);
                    }

                    @Override
                    public void onFailure(Call<WordsResponse> call, Throwable t) {
                        EventBus.post(new WordDTO.Words(-1));
                    }
                });
    }
}
