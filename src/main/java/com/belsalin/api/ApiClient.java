/*
 * Builds a Retrofit instance aimed at AppConfig.dictionaryUrl that parses JSON with Gson over an
 * OkHttp client whose connect, read and write timeouts are each TIMEOUT_SECONDS.
 */
package com.belsalin.api;

import com.belsalin.AppConfig;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static final int STATUS_OK = 200;
    public static final int STATUS_NONE = -1;

    public static final int TIMEOUT_SECONDS = 30;

    /**
     * Every call builds a new Retrofit and a new OkHttpClient, so repeated calls share no
     * connection pool or settings with one another.
     */
    public static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(AppConfig.dictionaryUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static OkHttpClient createHttpClient() {
        // The interceptor rebuilds each request without changing anything, so requests pass
        // through exactly as Retrofit made them.
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .build()))
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

}
