/*
 * Exception whose message is a fixed one-line summary of a single asset download attempt, built
 * from the four stored fields.
 */
package com.taldaro.download;

public class DownloadException extends Exception {

    private boolean success;
    private String bookId;
    private int version;
    private String type;

    public DownloadException(String bookId, int version, boolean success, String type) {
        this.bookId = bookId;
        this.version = version;
        this.success = success;
        this.type = type;
    }

    @Override
    public String getMessage() {
        // Example: id "abc", version 3, success false and type "content" give "[Download Result]
        // false [ID] abc [Version] 3 [Type] content".
        return "[Download Result] " + this.success + " [ID] "
                + this.bookId + " [Version] " + this.version + " [Type] " + this.type;
    }

}
