/*
 * Declares one GET to search/json that sends the search text as query parameter q and parses a
 * DictionaryResponse.
 */
package com.belsalin.api;

import com.belsalin.rest.response.DictionaryResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DictionaryApi {

    @GET("search/json")
    Call<DictionaryResponse> searchDictionary(
            @Query("q") String query

    );
}
