/*
 * Makes a URL string acceptable to new URL() by percent-encoding its UTF-8 bytes one at a time.
 */
package com.taldaro.common.io;

import java.nio.charset.StandardCharsets;

/**
 * URL forms of file names.
 */
public class FileNames {

    /**
     * Percent-encodes spaces and characters outside printable ASCII, keeping the URL's own
     * separators and existing escapes, so that new URL() accepts it.
     */
    public static String normalizeUrl(String url) {
        StringBuilder sb = new StringBuilder();
        // Working on UTF-8 bytes means one non-ASCII character becomes several escapes: "é" is the
        // bytes C3 A9, which give "%C3%A9".
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            // The characters / ? # : & = and % are not in this list, so the URL's structure and
            // existing escapes pass through unchanged; a space (0x20) becomes "%20", so "a b.png"
            // gives "a%20b.png".
            if (c <= 0x20 || c >= 0x7f || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^'
                    || c == '`' || c == '{' || c == '|' || c == '}') {
                sb.append('%').append(String.format("%02X", c));
            } else {
                // Only bytes from 0x21 to 0x7e reach this branch, so the byte-to-char cast gives
                // the same ASCII character.
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
