package com.belsalin.api;

import com.belsalin.AppConfig;

import d.f0;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static final int STATUS_OK = 200;
    public static final int STATUS_NONE = -1;

    public static final int TIMEOUT_SECONDS = 30;

    public static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(AppConfig.dictionaryUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static f0 createHttpClient() {
        return new f0.b_2()
                .a(chain -> chain.f(chain.request().h()
                        .b()))
                .i(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .C(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .I(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .d();
    }

}
