/*
 * Wraps Volley so callers send HTTP requests and get the reply as a String through
 * ResponseListener and any failure as a String through ErrorListener. Three private senders build
 * the request: sendRequest with optional form params, sendRawBody with a UTF-8 string body, and
 * sendJson with a JSONObject body. The public static methods forward to them with null for any
 * part they omit. Every path applies the same retry policy, turns caching on and adds the request
 * to the one shared queue from VolleySingleton. RequestBuilder offers the same sends through
 * setters that must be called before a send method.
 */
package com.taldaro.wrapper;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helper for sending HTTP requests
 */
public class RequestHelper {

    private static final float BACKOFF_MULTIPLIER = 2f;
    private static final int TIMEOUT_MS = 10 * 1000;

    private static final int MAX_RETRIES = 3;

    /**
     * Sent to ErrorListener in place of the error's own message when the server replies 401, so
     * callers can compare against it.
     */
    public static final String UNAUTHORIZED_ERROR = "UNAUTHORIZED";
    /**
     * Used by deliverError when a response arrived with an empty message and a status other than
     * 401, and by RequestBuilder when the error object is null.
     */
    public static final String TIMEOUT_MESSAGE = "Request timeout. please check network status.";

    /**
     * Mirrors Volley's method codes so callers can pick a method without importing Volley.
     */
    public interface HttpMethod {
        int GET = Request.Method.GET;
        int POST = Request.Method.POST;
        int PUT = Request.Method.PUT;
        int DELETE = Request.Method.DELETE;
    }

    public interface ResponseListener {
        void onSuccess(String response);
    }

    public interface ErrorListener {
        void onError(String errorMessage);
    }

    /**
     * Common entry point for String-based requests (with optional params / headers).
     */
    private static void sendRequest(
            Context context,
            int method,
            String url,
            final Map<String, String> params,
            final Map<String, String> headers,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        // With a null ResponseListener a successful reply is dropped without any error.
        Response.Listener<String> volleyListener = response -> {
            if (responseListener != null) {
                responseListener.onSuccess(response);
            }
        };

        // Failures go through deliverError, which reduces them to one message string.
        Response.ErrorListener volleyErrorListener = error -> deliverError(error, errorListener);

        StringRequest request = new StringRequest(method, url, volleyListener, volleyErrorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as a URL-encoded form body; a null map gives no body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // With no headers given, Volley's own default headers are used; a given map
                // replaces them rather than adding to them.
                return headers == null ? super.getHeaders() : headers;
            }
        };

        request.setRetryPolicy(defaultRetryPolicy());
        // Lets Volley keep the reply in the queue's disk cache, as far as the server's cache
        // headers allow.
        request.setShouldCache(true);

        // The queue is created on the first call with that call's context and shared by every
        // later request.
        RequestQueue queue = VolleySingleton.getRequestQueue(context);
        queue.add(request);
    }

    /**
     * StringRequest with a raw JSON/string body.
     */
    private static void sendRawBody(
            Context context,
            int method,
            String url,
            final String body,
            final Map<String, String> headers,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        Response.Listener<String> volleyListener = response -> {
            if (responseListener != null) {
                responseListener.onSuccess(response);
            }
        };

        Response.ErrorListener volleyErrorListener = error -> deliverError(error, errorListener);

        StringRequest request = new StringRequest(method, url, volleyListener, volleyErrorListener) {
            @Override
            public byte[] getBody() {
                // The body is sent as UTF-8 bytes and must not be null, since getBytes is called
                // on it when Volley reads the body.
                return body.getBytes(Charset.forName("UTF-8"));
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers == null ? super.getHeaders() : headers;
            }
        };

        request.setRetryPolicy(defaultRetryPolicy());
        request.setShouldCache(true);

        RequestQueue queue = VolleySingleton.getRequestQueue(context);
        queue.add(request);
    }

    /**
     * JSON request (object in, object out).
     */
    private static void sendJson(
            Context context,
            int method,
            String url,
            JSONObject body,
            final Map<String, String> headers,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        Response.Listener<JSONObject> volleyListener = response -> {
            if (responseListener != null) {
                // The parsed JSONObject is turned back into text so listeners keep the same String
                // interface. The text is a re-serialisation, not the raw reply bytes.
                responseListener.onSuccess(response.toString());
            }
        };

        Response.ErrorListener volleyErrorListener = error -> deliverError(error, errorListener);

        JsonObjectRequest request = new JsonObjectRequest(method, url, body, volleyListener, volleyErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers == null ? super.getHeaders() : headers;
            }
        };

        request.setRetryPolicy(defaultRetryPolicy());
        request.setShouldCache(true);

        RequestQueue queue = VolleySingleton.getRequestQueue(context);
        queue.add(request);
    }

    public static RetryPolicy defaultRetryPolicy() {
        // Volley's DefaultRetryPolicy grows the timeout by this multiple of itself on each retry.
        // The 10 s start becomes 30 s, 90 s and 270 s over the three retries, for four attempts in
        // all.
        return new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULTIPLIER);
    }

    private static void deliverError(VolleyError volleyError, ErrorListener errorListener) {
        // A null error or listener ends delivery, so the convenience methods that pass no
        // ErrorListener drop failures silently.
        if (volleyError == null || errorListener == null) {
            return;
        }

        String message = volleyError.getMessage();

        // Only errors that carry an HTTP response are remapped; without one, the error's own
        // message, which may be null, is passed on.
        if (volleyError.networkResponse != null) {
            // For example, a 401 reply whose error says x reaches the listener as UNAUTHORIZED,
            // while a 500 with an empty message reaches it as TIMEOUT_MESSAGE.
            if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                message = UNAUTHORIZED_ERROR;
            } else if (TextUtils.isEmpty(message)) {
                message = TIMEOUT_MESSAGE;
            }
        }

        errorListener.onError(message);
    }

    /* ---------------------------------------------------------------------
     * Public convenience methods
     * --------------------------------------------------------------------- */

    public static void request(Context context, int method, String url, ResponseListener responseListener) {
        // No ErrorListener is passed, so any failure is dropped in deliverError.
        sendRequest(context, method, url, null, null, responseListener, null);
    }

    public static void requestWithError(
            Context context,
            int method,
            String url,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        // Forwards with no form params and no headers, so Volley's default headers apply.
        sendRequest(context, method, url, null, null, responseListener, errorListener);
    }

    public static void requestWithParams(
            Context context,
            int method,
            String url,
            final Map<String, String> params,
            ResponseListener responseListener
    ) {
        sendRequest(context, method, url, params, null, responseListener, null);
    }

    public static void requestWithParamsAndError(
            Context context,
            int method,
            String url,
            final Map<String, String> params,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        sendRequest(context, method, url, params, null, responseListener, errorListener);
    }

    public static void requestWithParamsAndHeaders(
            Context context,
            int method,
            String url,
            final Map<String, String> params,
            final Map<String, String> headers,
            ResponseListener responseListener
    ) {
        sendRequest(context, method, url, params, headers, responseListener, null);
    }

    public static void requestWithParamsHeadersAndError(
            Context context,
            int method,
            String url,
            final Map<String, String> params,
            final Map<String, String> headers,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        sendRequest(context, method, url, params, headers, responseListener, errorListener);
    }

    /**
     * Same as request with the method fixed to GET.
     */
    public static void get(Context context, String url, ResponseListener responseListener) {
        sendRequest(context, Request.Method.GET, url, null, null, responseListener, null);
    }

    public static void requestWithBody(
            Context context,
            int method,
            String url,
            final String body,
            final Map<String, String> headers,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        // Sends the string as the raw body in place of form params.
        sendRawBody(context, method, url, body, headers, responseListener, errorListener);
    }

    public static void requestJson(
            Context context,
            int method,
            String url,
            JSONObject body,
            final Map<String, String> headers,
            ResponseListener responseListener
    ) {
        // Passes no ErrorListener, so failures are dropped.
        sendJson(context, method, url, body, headers, responseListener, null);
    }

    public static void requestJsonWithError(
            Context context,
            int method,
            String url,
            JSONObject body,
            final Map<String, String> headers,
            ResponseListener responseListener,
            ErrorListener errorListener
    ) {
        sendJson(context, method, url, body, headers, responseListener, errorListener);
    }

    /* =====================================================================
     * Builder API
     * =====================================================================
     */

    public static class RequestBuilder {

        /**
         * Hold Volley listeners that already wrap the caller's interfaces; each stays null if its
         * setter is never called.
         */
        private Response.Listener<String> listener;
        private Response.ErrorListener errorListener;
        /**
         * Has no default, so setUrl must be called before any send method.
         */
        private String url;
        private int method;
        private Map<String, String> headers;

        public RequestBuilder() {
            // GET is used unless setMethod is called.
            method = HttpMethod.GET;
        }

        /**
         * Used by sendJsonRequest. It reads the listener field when the reply arrives, so it sees
         * the latest setListener call; the String sends instead pass the listener held at send
         * time.
         */
        private void deliverResponse(JSONObject reply) {
            if (listener != null) {
                listener.onResponse(reply.toString());
            }
        }

        private void enqueue(Context context, Request request) {
            // A null request is ignored; otherwise it gets the same retry policy, caching and
            // shared queue as the static senders.
            if (request == null) {
                return;
            }
            request.setRetryPolicy(defaultRetryPolicy());
            request.setShouldCache(true);
            RequestQueue queue = VolleySingleton.getRequestQueue(context);
            queue.add(request);
        }

        public RequestBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setErrorListener(final ErrorListener listener) {
            this.errorListener = error -> {
                if (listener != null) {
                    // Unlike deliverError there is no 401 mapping: the error's own message is
                    // passed on, and TIMEOUT_MESSAGE only when no error object is given.
                    listener.onError(error != null ? error.getMessage() : TIMEOUT_MESSAGE);
                }
            };
            return this;
        }

        public RequestBuilder setListener(final ResponseListener listener) {
            // A null listener wraps to a no-op, so replies are then dropped.
            this.listener = response -> {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            };
            return this;
        }

        public void send(Context context) {
            StringRequest request = new StringRequest(method, url, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    // The map from setHeaders is returned as it is, with no fallback to Volley's
                    // defaults.
                    return headers;
                }
            };
            enqueue(context, request);
        }

        public void sendWithBody(Context context, final String body) {
            StringRequest request = new StringRequest(method, url, listener, errorListener) {
                @Override
                public byte[] getBody() {
                    // The body is encoded as UTF-8 bytes when Volley reads it.
                    return body.getBytes(Charset.forName("UTF-8"));
                }

                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };
            enqueue(context, request);
        }

        public void sendWithParams(Context context, final Map<String, String> params) {
            StringRequest request = new StringRequest(method, url, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // These params become a URL-encoded form body, as in sendRequest.
                    return params;
                }
            };
            enqueue(context, request);
        }

        public void sendJsonRequest(Context context, JSONObject object) {
            // The object becomes the JSON body, and the parsed reply goes through deliverResponse,
            // which turns it back into a String.
            JsonObjectRequest request = new JsonObjectRequest(
                    method,
                    url,
                    object,
                    this::deliverResponse,
                    errorListener
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            };
            enqueue(context, request);
        }

        public RequestBuilder setUrl(final String url) {
            // Each setter returns this, so calls can be chained before a send.
            this.url = url;
            return this;
        }
    }
}
