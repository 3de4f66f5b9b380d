/*
 * Stores Serializable objects as files under filesDir/object_cache, one per key. put, get and
 * remove are synchronized on the class, so calls within one process never overlap. Read and write
 * failures are printed and end in null or no change, never an exception to the caller.
 */
package com.taldaro.util.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Java-serialised objects in the app's private storage, one file per key.
 */
public class ObjectCache {

    private static File file(Context context, String key) {
        File dir = new File(context.getFilesDir(), "object_cache");
        // The folder is created on every call, so it may be deleted between calls. The key is used
        // directly as the file name, so a key containing '/' points into a subfolder that does not
        // exist.
        dir.mkdirs();
        return new File(dir, key);
    }

    public static synchronized void put(Context context, String key, Serializable value) {
        // An existing file for the key is overwritten. If writeObject fails partway, a truncated
        // file may remain, and get will then return null for it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored object, or null when there is none or it cannot be read.
     */
    public static synchronized Object get(Context context, String key) {
        File f = file(context, key);
        if (!f.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            // Returns a plain Object for the caller to cast. A class that has changed since the
            // write fails to deserialise and ends up as null.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void remove(Context context, String key) {
        // The result of delete is ignored, so removing a key that has no file does nothing.
        file(context, key).delete();
    }
}
