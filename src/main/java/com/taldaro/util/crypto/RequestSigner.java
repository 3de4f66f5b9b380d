/*
 * Builds HMAC-SHA256 request signatures. The URL's scheme, host and port are removed, the
 * timestamp is appended, and the MAC is hex-encoded with HexUtil. signWithAppKey reads the key
 * from a string resource, and signWithKey takes it as an argument. Any failure returns null.
 */
package com.taldaro.util.crypto;

import android.content.Context;

import com.taldaro.config.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    private static String getOrigin(String url) {
        if (url != null) {
            try {
                URI uri = new URI(url);
                String port = uri.getPort() != 80 && uri.getPort() != -1 ?
                        String.format(Locale.US, "%s://%s:%d", uri.getScheme(), uri.getHost(), uri.getPort()) :
                        String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getHost());
                return port;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String signWithAppKey(Context context, String url, String timestamp) {
        String key = context.getString(R.string.request_signing_key);
        url = stripOrigin(url) + timestamp;
        String signature = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            // Key and message bytes both come from the platform default charset.
            signature = HexUtil.bytesToHex(sha256_HMAC.doFinal(url.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    public static String signWithKey(String key, String url, String timestamp) {
        url = stripOrigin(url) + timestamp;
        String signature = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            signature = HexUtil.bytesToHex(sha256_HMAC.doFinal(url.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    private static String stripOrigin(String fullUrl) {
        // replace removes every occurrence of the origin, not only the leading one; an unparseable
        // or null URL gives an empty origin.
        return fullUrl.replace(getOrigin(fullUrl), "");
    }
}
