/*
 * Builds Retrofit instances for AppConfig.apiUrl and holds the status and error codes that callers
 * compare replies against. createRetrofit gives a client with TIMEOUT_SECONDS timeouts that hands
 * callbacks to the main thread. createAuthRetrofit gives a client that stamps every request with a
 * timestamp header and an authorization header, the second taken from
 * com.belsalin.sync.word.AuthApi.sha512Hex of the same timestamp. showErrorToast turns five of the
 * error codes into long toasts.
 */
package com.belsalin.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belsalin.AppConfig;
import com.belsalin.res.R;

import okhttp3.OkHttpClient;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ErrorAwareApiClient {
    /**
     * Applies only to createHttpClient; the auth client sets no timeouts, so OkHttp's defaults
     * apply there.
     */
    public static final int TIMEOUT_SECONDS = 30;
    public static final String PLATFORM_ANDROID = "and";

    /**
     * These equal 200, 401 and 500.
     */
    public static final int STATUS_OK = HttpURLConnection.HTTP_OK;
    public static final int STATUS_UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int STATUS_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;
    /**
     * At -1 this lies outside the range of HTTP status codes, so it cannot match a real reply.
     */
    public static final int STATUS_NONE = -1;

    public static final int CODE_CLIENT_TIMEOUT = 1001;
    public static final int CODE_SERVER_TIMEOUT = 1002;

    public static final int CODE_INVALID_REQUEST = 331;


    public static final int CODE_SESSION_EXPIRED = 321;
    public static final int CODE_ACCOUNT_LOCKED = 322;
    public static final int CODE_DEVICE_LIMIT = 323;
    public static final int CODE_LIMIT_EXCEEDED = 324;
    public static final int CODE_INVALID_TOKEN = 325;
    public static final int CODE_PERMISSION_DENIED = 329;
    public static final int CODE_CONFLICT = 360;

    public static final int CODE_PAYMENT_REQUIRED = 402;
    public static final int CODE_FORBIDDEN = 403;


    /**
     * CODE_GONE_ALT has the same value, so a switch can use only one of the two as a case label;
     * showErrorToast uses CODE_GONE.
     */
    public static final int CODE_GONE = 410;

    public static final int CODE_GONE_ALT = 410;

    public static final int CODE_PRECONDITION_FAILED = 412;
    public static final int CODE_SERVER_BUSY = 450;
    public static final int CODE_LEGAL_BLOCK = 451;
    public static final int CODE_REGION_BLOCK = 470;
    public static final int CODE_TOO_MANY_REQUESTS = 490;
    public static final int CODE_MAINTENANCE_WINDOW = 491;
    public static final int CODE_INTERNAL_ERROR = 500;
    public static final int CODE_BAD_GATEWAY = 501;
    public static final int CODE_SERVICE_UNAVAILABLE = 502;
    public static final int CODE_GATEWAY_TIMEOUT = 503;

    public static final int CODE_MAINTENANCE = 611;
    public static final int CODE_UPDATE_REQUIRED = 612;
    public static final int CODE_BLOCKED = 613;

    public static Retrofit createRetrofit() {
        // Callers such as SearchCityActivity touch views in their callbacks: answers are handed to the main
        // thread, as Retrofit does by itself only where it detects the Dalvik VM.
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(AppConfig.apiUrl)
                .callbackExecutor(mainThread::post)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * The timestamp is fixed when the client is built, so every request through this instance
     * carries the same timestamp and authorization values; a new value needs a new instance.
     * Unlike createRetrofit, it sets no callback executor of its own.
     */
    public static Retrofit createAuthRetrofit(String timestamp) {
        return new Retrofit.Builder()
                .baseUrl(AppConfig.apiUrl)
                .client(createAuthHttpClient(timestamp))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * As in ApiClient, the interceptor rebuilds each request unchanged.
     */
    private static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .build()))
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * addHeader appends rather than replaces, so a request that already has a timestamp or
     * authorization header ends up with both values.
     */
    private static OkHttpClient createAuthHttpClient(String timestamp) {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .addHeader("timestamp", timestamp)
                        .addHeader("authorization", com.belsalin.sync.word.AuthApi.sha512Hex(timestamp))
                        .build()))
                .build();
    }

    /**
     * Only server busy (450), region block (470), legal block (451), gone (410) and payment
     * required (402) show a toast; any other code, such as CODE_SESSION_EXPIRED (321), falls
     * through and shows nothing. Toast.makeText needs a thread with a Looper, such as the main
     * thread.
     */
    public static void showErrorToast(Context context, int errorCode) {
        switch (errorCode) {
            case CODE_SERVER_BUSY:
                Toast.makeText(context, R.string.error_server_busy, Toast.LENGTH_LONG).show();
                break;
            case CODE_REGION_BLOCK:
                Toast.makeText(context, R.string.error_region_blocked, Toast.LENGTH_LONG).show();
                break;
            case CODE_LEGAL_BLOCK:
                Toast.makeText(context, R.string.error_legal_blocked, Toast.LENGTH_LONG).show();
                break;
            // Also reached for CODE_GONE_ALT, since both are 410.
            case CODE_GONE:
                Toast.makeText(context, R.string.error_content_removed, Toast.LENGTH_LONG).show();
                break;
            case CODE_PAYMENT_REQUIRED:
                Toast.makeText(context, R.string.error_quota_expired, Toast.LENGTH_LONG).show();
                break;
        }
    }

}
