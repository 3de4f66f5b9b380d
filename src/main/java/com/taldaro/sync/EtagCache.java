/*
 * Process-wide map from object key to ETag, used to tell whether an S3 object is the version seen
 * before. Every method works on the one static map and checks it for null first, since the public
 * field can be reassigned.
 */
package com.taldaro.sync;

import android.text.TextUtils;

import com.amazonaws.services.s3.model.S3Object;

import java.util.HashMap;

public class EtagCache {

    public static HashMap<String, String> etags = new HashMap<>();

    // true if the cached etag for the key equals the given one
    public static boolean isSameEtag(String key, String etag) {
        // False when there is no entry or the cached value is empty, so an empty ETag never
        // matches.
        return etags != null
                && !TextUtils.isEmpty(etags.get(key))
                && etags.get(key).equals(etag);
    }

    public static String getEtag(String key) {
        if (etags != null) {
            return etags.get(key);
        }
        return null;
    }

    /**
     * Needs the object's metadata ETag to be present, then compares it with the entry stored under
     * the object's key.
     */
    public static boolean matchesS3Object(S3Object item) {
        return item != null
                && item.getObjectMetadata() != null
                && item.getObjectMetadata().getETag() != null
                && isSameEtag(item.getKey(), item.getObjectMetadata().getETag());
    }

    public static void removeEtag(String key) {
        if (etags != null) {
            etags.remove(key);
        }
    }

    public static void putEtag(String key, String etag) {
        if (etags != null) {
            etags.put(key, etag);
        }
    }
}
