/*
 * Produces time-limited download URLs in two ways. createPresignedUrl parses bucket and key from
 * an S3 object URL and has the AWS SDK sign a GET URL with resource credentials. fetchSignedUrl
 * instead calls a signing endpoint chosen by getSignerEndpoint. It authenticates with a
 * RequestSigner HMAC plus a timestamp header and returns the URL from the reply. isS3Url tests
 * whether a URL looks like an S3 one. Network and JSON failures come back as null.
 */
package com.taldaro.util.crypto;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.taldaro.common.io.FileNames;
import com.taldaro.config.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PresignedUrlSigner {
    public static final String CLOUDFRONT_SUFFIX = ".cloudfront.net";
    public static final String CDN_MARKER = "d0example00cdn";
    private static final int TIMEOUT_MS = 120 * 1000;
    public static final String CHINA_REGION_PREFIX = "cn-north-";

    public static String getBucketName(String objectUrl) {
        String doBucketName;
        String s = objectUrl.substring(objectUrl.indexOf("amazonaws.com/") + "amazonaws.com/".length());
        doBucketName = s.substring(0, s.indexOf("/"));
        return doBucketName;
    }

    public static String getObjectKey(String objectUrl) {
        String doObjectKey;
        String s = objectUrl.substring(objectUrl.indexOf("amazonaws.com/") + "amazonaws.com/".length());
        // Everything after the first segment is the key, giving "a/b.mp4" for the same example.
        doObjectKey = s.substring(s.indexOf("/") + 1);
        return doObjectKey;
    }

    public static String getPresignedUrl(Context context, String objectUrl) {
        return createPresignedUrl(
                context.getString(R.string.aws_access_key),
                context.getString(R.string.aws_secret_key),
                objectUrl);
    }

    public static String createPresignedUrl(String accessKey, String accessSecret, String objectUrl) {
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, accessSecret);
        AmazonS3 client = new AmazonS3Client(credentials);
        // The region is fixed to AP_NORTHEAST_2 no matter which host the object URL names.
        client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));

        // The expiry is counted from the device clock, so a skewed clock shifts how long the URL
        // stays valid.
        Date expiration = new Date(System.currentTimeMillis() + 48 * 60 * 1000); // 48 minutes
        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest(getBucketName(objectUrl), getObjectKey(objectUrl));
        generatePresignedUrlRequest.setMethod(HttpMethod.GET);
        generatePresignedUrlRequest.setExpiration(expiration);

        // The SDK computes the signature locally; building the URL makes no network request.
        return client.generatePresignedUrl(generatePresignedUrlRequest).toString();
    }

    public static String fetchSignedUrl(Context context, String objectUrl) {
        String fileName = FileNames.normalizeUrl(objectUrl);
        String signerUrl = getSignerEndpoint(context, fileName);
        String timestamp = Long.toString(System.currentTimeMillis());
        // With no signing key configured, no request is made and the normalized name is returned
        // instead.
        if (TextUtils.isEmpty(context.getString(R.string.signed_url_key))) {
            return FileNames.normalizeUrl(fileName);
        }
        // For package names containing any listed substring, the HMAC covers the endpoint plus the
        // file name; otherwise it covers the file name alone. RequestSigner strips the origin in
        // both cases, so the signed text still differs.
        String signature =
                context.getPackageName().contains("tapas") ||
                        context.getPackageName().contains("xdf") ||
                        context.getPackageName().contains("brc") ||
                        context.getPackageName().contains("spindlebooks") ||
                        context.getPackageName().contains("orc") ||
                        context.getPackageName().contains("cdi") ?
                        RequestSigner.signWithKey(context.getString(R.string.signed_url_key), signerUrl + fileName, timestamp) :
                        RequestSigner.signWithKey(context.getString(R.string.signed_url_key), fileName, timestamp);

        String response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(signerUrl + fileName).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("X-Authorization", signature);
            // The timestamp sent here is the exact value used in the signature.
            connection.setRequestProperty("X-Timestamp", timestamp);
            connection.setUseCaches(false);

            BufferedReader reader =
                    new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream(),
                                    Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined without them.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            response = builder.toString();
            // A body starting with "{" is parsed as JSON and replaced by results.signed_url; any
            // other body is returned as plain text.
            if (response != null && response.startsWith("{")) {
                response = parseSignedUrl(response);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static String getSignerEndpoint(Context context, String fileName) {
        String endpoint = context.getString(R.string.signed_url_endpoint);
        // Names containing CDN_MARKER go to the CDN signing endpoint resource; all others use the
        // default one.
        if (fileName.contains(CDN_MARKER)) {
            endpoint = context.getString(R.string.cdn_signed_url_endpoint);
        }
        return endpoint;
    }

    public static boolean isS3Url(String url) {
        // Pure substring checks: any non-null text containing both "s3" and "amazonaws.com"
        // passes.
        return url != null && url.contains("s3") && url.contains("amazonaws.com");
    }

    /**
     * Expects {"results":{"signed_url":...}}; a missing key throws JSONException, which
     * fetchSignedUrl turns into null.
     */
    public static String parseSignedUrl(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONObject results = jsonObject.getJSONObject("results");
        return results.getString("signed_url");
    }

}
