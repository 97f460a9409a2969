/*
 * Checked error for a recording that cannot start or fails while running.
 */
package com.lanvatia.media;

public class RecorderException extends Exception {
    public RecorderException(String message) {
        super(message);
    }
}
