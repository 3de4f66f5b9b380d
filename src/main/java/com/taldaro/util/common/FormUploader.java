/*
 * Builds a multipart/form-data request and posts it over one shared OkHttp client. Callers add
 * text fields and files in any order and then call send(), which blocks until the server answers
 * and stores the body text for response() to return. Parts collect in one builder that send()
 * never clears, so a second send() posts every earlier part again, along with any added since.
 */
package com.taldaro.util.common;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a multipart/form-data form with text fields and files, synchronously (run it off the
 * main thread).
 */
public class FormUploader {
    /**
     * Shared by every uploader, so all calls reuse one client and its connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String url;
    private final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private String response;

    public FormUploader(String url) {
        this.url = url;
    }

    public void addField(String name, String value) {
        form.addFormDataPart(name, value == null ? "" : value);
    }

    public void addFile(String name, String path) {
        File file = new File(path);
        form.addFormDataPart(name, file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
    }

    /**
     * Sends the form; the body of the answer is kept for response(), null on failure.
     */
    public void send() {
        try (Response answer = CLIENT.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            // Reading the body inside try-with-resources closes the response even when string()
            // throws.
            response = answer.body() == null ? null : answer.body().string();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            response = null;
        }
    }

    public String response() {
        return response;
    }
}
