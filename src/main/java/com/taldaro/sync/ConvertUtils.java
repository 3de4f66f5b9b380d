/*
 * Static helpers for the sync code: reading the device's Android ID, re-decoding text into a named
 * charset, and copying Android sparse arrays into plain arrays in index order.
 */
package com.taldaro.sync;

import android.content.Context;
import android.provider.Settings;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.taldaro.database.Note;
import com.taldaro.database.QuizAnswer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ConvertUtils {

    /**
     * Reads the ANDROID_ID value from Settings.Secure through the context's content resolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString((
                context).getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Encodes text with the platform default charset, then decodes those bytes as the named
     * charset. If the default already has that name (case-insensitive), the input is returned
     * unchanged; an unsupported charset prints the stack trace and also returns the input.
     */
    public static String toCharset(String text, String charset) {
        String defaultCharset = Charset.defaultCharset().displayName();
        if (defaultCharset.equalsIgnoreCase(charset)) {
            return text;
        }
        try {
            return new String(text.getBytes(), charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Copies every key in index order, whatever its boolean value, so {3:true, 7:false} gives [3,
     * 7]; a null array gives an empty one.
     */
    public static int[] booleanKeys(SparseBooleanArray array) {
        int len = array == null ? 0 : array.size();
        int[] keys = new int[len];
        for (int i = 0; i < len; i++) {
            keys[i] = array.keyAt(i);
        }
        return keys;
    }

    /**
     * Values come out in ascending key order, as SparseArray keeps them; a null array gives an
     * empty result.
     */
    public static QuizAnswer[] sparseValues(SparseArray<QuizAnswer> array) {
        int len = array == null ? 0 : array.size();
        QuizAnswer[] values = new QuizAnswer[len];
        for (int i = 0; i < len; i++) {
            values[i] = array.valueAt(i);
        }
        return values;
    }

    public static Note[] longSparseValues(LongSparseArray<Note> array) {
        int len = array == null ? 0 : array.size();
        Note[] values = new Note[len];
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                values[i] = array.valueAt(i);
            }
        }
        return values;
    }
}
