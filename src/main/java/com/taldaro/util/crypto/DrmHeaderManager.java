/*
 * Replaces and later restores the first HEADER_SIZE bytes of a media file in place.
 * encryptAndStoreHeader stores the original bytes as hex in the private "video_drms" preferences,
 * under "original_" plus the path. It then overwrites them with AES output and stamps
 * HEADER_SIGNATURE at offset 0. restoreOriginalHeader writes the saved bytes back only when that
 * stamp is present. hasSignature is the shared guard, so marking twice or restoring an unmarked
 * file changes nothing.
 */
package com.taldaro.util.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DrmHeaderManager {
    private static final String PREFS_NAME = "video_drms";
    private static final int HEADER_SIZE = 160;

    private static final byte[] HEADER_SIGNATURE = {0, 3, 1, 3, 4, 0, 8, 2, 8, 8};

    public static void restoreOriginalHeader(Context context, String filePath) {
        try {
            RandomAccessFile file = new RandomAccessFile(filePath, "rw");
            // Saved bytes are looked up by the exact path string, so a renamed or moved file finds
            // no entry and is left as is.
            if (hasSignature(file)) {
                byte[] original = OriginalKeyStore.loadOriginalKey(context, filePath);
                if (original != null) {
                    file.seek(0);
                    file.write(original);
                }
            }
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void encryptAndStoreHeader(Context context, String filePath) {
        try {
            RandomAccessFile file = new RandomAccessFile(filePath, "rw");
            if (!hasSignature(file)) {
                // Save the original header, overwrite it with encrypted filler and mark the file.
                String key = HexUtil.randomHexString(16);
                String iv = HexUtil.randomHexString(16);
                // Starts as 160 zero bytes of plaintext for the filler, then is reused below to
                // receive the original header.
                byte[] encryptedBytes = new byte[HEADER_SIZE];
                // Encrypting 160 zero bytes with PKCS5 padding yields 176 bytes; only the first
                // HEADER_SIZE are written. The random key and IV only shape the filler, since
                // restoring uses the saved original.
                byte[] bytes = AesCipher.encryptBytes(key, iv, encryptedBytes);
                file.seek(0);
                // For a file shorter than 160 bytes the unread tail of the buffer stays zero and
                // is saved that way.
                file.read(encryptedBytes);
                // Has to happen before the overwrite, because afterwards the original bytes exist
                // only in preferences.
                OriginalKeyStore.saveOriginalKey(context, filePath, encryptedBytes);
                file.seek(0);
                file.write(bytes, 0, HEADER_SIZE);

                file.seek(0);
                // Overwrites the first ten filler bytes, which is exactly what hasSignature
                // compares.
                file.write(HEADER_SIGNATURE);
            }
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the first bytes with HEADER_SIGNATURE. In a file shorter than the signature the
     * unread bytes stay zero and almost surely mismatch. An I/O error also yields false.
     */
    private static boolean hasSignature(RandomAccessFile file) {
        byte[] bytes = new byte[HEADER_SIGNATURE.length];
        try {
            file.seek(0);
            file.read(bytes);
            for (int i = 0 ; i < HEADER_SIGNATURE.length ; i++) {
                if (bytes[i] != HEADER_SIGNATURE[i]) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static class OriginalKeyStore {

        private static byte[] loadOriginalKey (Context context, String videoPath) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String string = preferences.getString("original_" + videoPath, null);
            // hexToBytes passes null through, so a path with no saved entry yields null and the
            // restore is skipped.
            return HexUtil.hexToBytes(string);
        }

        private static void saveOriginalKey (Context context, String videoPath, byte[] originalKey) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("original_" + videoPath,  HexUtil.bytesToHex(originalKey));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }
}
