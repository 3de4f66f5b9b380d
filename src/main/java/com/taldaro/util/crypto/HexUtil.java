/*
 * Hex conversion in both directions plus a random string generator that DrmHeaderManager uses for
 * keys and IVs.
 */
package com.taldaro.util.crypto;

import java.security.SecureRandom;

public class HexUtil {

    public static String randomHexString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            // nextInt(10) is always below 16, so each step adds exactly one character, a digit 0
            // to 9, and the result is exactly length characters long.
            sb.append(Integer.toHexString(random.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * Null in gives null out. Each pair of characters becomes one byte, for example "ff" becomes
     * -1. An odd trailing character is ignored, and non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            int j = Integer.parseInt(hex.substring(index, index + 2), 16);
            bytes[i] = (byte) j;
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte such as -1 into 255, which becomes "ff" rather than a
            // negative array index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 16];
            hexChars[j * 2 + 1] = hexArray[v % 16];
        }
        return new String(hexChars);
    }
}
