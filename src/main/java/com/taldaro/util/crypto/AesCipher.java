/*
 * Symmetric encrypt and decrypt helpers built on javax.crypto, with key and IV passed as strings.
 * Decryption takes unwrapped Base64 text and returns a String; encryption takes and returns raw
 * bytes. Each default method delegates to a ...WithTransform variant with AES/CBC/PKCS5Padding.
 * Any GeneralSecurityException is printed and reported as a null result.
 */
package com.taldaro.util.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String decryptString (String key, String iv, String encrypted) {
        return decryptStringWithTransform(key, iv, encrypted, TRANSFORMATION);
    }

    public static String decryptStringWithTransform (String key, String iv, String encrypted, String transform) {
        String decryptedString = null;
        try {
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(transform);
            // The IV bytes come from the platform default charset. For CBC they must come to 16
            // bytes, or init throws and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, makeKeySpec(key), new IvParameterSpec
                    (iv.getBytes()));
            byte[] plainBytes = cipher.doFinal(encryptedBytes);
            // Plaintext bytes are turned into text with the platform default charset.
            decryptedString = new String(plainBytes);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return decryptedString;
    }

    public static byte[] encryptBytes (String key, String iv, byte[] bytes) {
        return encryptBytesWithTransform(key, iv, bytes, TRANSFORMATION);
    }

    public static byte[] encryptBytesWithTransform (String key, String iv, byte[] bytes, String transform) {
        byte[] encryptedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance(transform);
            cipher.init(Cipher.ENCRYPT_MODE, makeKeySpec(key), new IvParameterSpec
                    (iv.getBytes()));
            encryptedBytes = cipher.doFinal(bytes);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return encryptedBytes;
    }

    private static SecretKeySpec makeKeySpec (String key) {
        // The key's UTF-8 bytes are used directly as the AES key, so the string must encode to 16,
        // 24 or 32 bytes; any other length makes cipher.init throw and the caller return null.
        return new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES");
    }
}
