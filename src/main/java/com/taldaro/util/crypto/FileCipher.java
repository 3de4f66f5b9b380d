/*
 * Decrypts files that begin with a fixed ten-byte signature, the same values DrmHeaderManager
 * stamps, followed by ciphertext. hasHeaderSignature tests for the signature. decryptBytes skips
 * the signature and hashes the key string with SHA-256 to get the AES key. It then decrypts the
 * remaining bytes with AES/ECB/ZeroBytePadding. Failures are printed and reported as null.
 */
package com.taldaro.util.crypto;

import android.annotation.SuppressLint;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class FileCipher {

    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/ZeroBytePadding";

    /**
     * Builds a new array on each call, so a caller that modifies the returned bytes cannot affect
     * later checks.
     */
    public static byte[] getHeaderSignature () {
        return new byte[] {0x00, 0x03, 0x01, 0x03, 0x04, 0x00, 0x08, 0x02, 0x08, 0x08};
    }

    @SuppressLint("GetInstance")
    public static byte[] decryptBytes (String key, String path) {
        byte[] decryptedBytes = null;
        // SHA-256 always gives 32 bytes, so any key string yields a 256-bit AES key regardless of
        // its length.
        SecretKeySpec secret = deriveKey(key);
        byte[] encryptedBytes = readContentAfterHeader(path);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secret);
            decryptedBytes = cipher.doFinal(encryptedBytes);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return decryptedBytes;
    }

    private static SecretKeySpec deriveKey (String key) {
        SecretKeySpec derivedKey = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            digest.update(key.getBytes(Charset.forName("UTF-8")));
            derivedKey = new SecretKeySpec(digest.digest(), "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return derivedKey;
    }

    private static byte[] readContentAfterHeader (String path) {
        FileInputStream inputStream = null;
        byte[] encryptedBytes = null;
        try {
            final byte[] signature = getHeaderSignature();
            inputStream = new FileInputStream(path);
            // Only the signature length is skipped, so the ciphertext is expected to start
            // immediately after those ten bytes.
            inputStream.skip(signature.length); // Skip the header.
            encryptedBytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return encryptedBytes;
    }

    public static boolean hasHeaderSignature (String path) {
        File file = new File(path);
        // A missing file is rejected without opening a stream.
        if (!file.exists()) {
            return false;
        }

        FileInputStream inputStream = null;
        try {
            final byte[] signature = getHeaderSignature();
            inputStream = new FileInputStream(file);
            for (byte signatureByte : signature) {
                // read() returns 0 to 255, or -1 at end of file. All signature bytes are small and
                // non-negative, so a direct comparison works, and a file shorter than ten bytes
                // fails when it reaches -1.
                if (inputStream.read() != signatureByte) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return false;
    }
}
