/*
 * Looks up a word and posts the result as DictionaryDTO.Find.
 */
package com.belsalin.sync.word;

import com.belsalin.api.ApiClient;
import com.belsalin.rest.delivery.DictionaryDTO;
import com.belsalin.rest.response.DictionaryResponse;
import com.taldaro.event.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DictionaryApi extends BaseApi {

    /**
     * It differs from the other wrappers in three ways: it uses ApiClient, takes no Context and
     * bypasses handleResult. As a result every status code, 401 included, is posted directly and
     * never triggers renewal.
     */
    public static void findWord(final int origin, String word) {
        com.belsalin.api.DictionaryApi dic = ApiClient.createRetrofit().create(com.belsalin.api.DictionaryApi.class);
        dic.searchDictionary(word)
                .enqueue(new Callback<DictionaryResponse>() {
                    @Override
                    public void onResponse(Call<DictionaryResponse> call, Response<DictionaryResponse> response) {
                        DictionaryDTO.Find find = new DictionaryDTO.Find(response.code(), response.body());
                        EventBus.post(find);
                    }

                    @Override
                    public void onFailure(Call<DictionaryResponse> call, Throwable t) {
                        // A failure uses the two-argument constructor with code -1 and a null
                        // body.
                        EventBus.post(new DictionaryDTO.Find(-1, null));
                    }
                });
    }
}
