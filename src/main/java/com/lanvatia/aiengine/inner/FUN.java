package com.lanvatia.aiengine.inner;

import java.nio.charset.StandardCharsets;

public class FUN {
    /**
     * The UTF-8 text of the first len bytes, as the native engine writes its replies.
     */
    public static String bytesToUTF8String(byte[] bytes, int len) {
        // len must lie within bytes.length, or the String constructor throws
        // IndexOutOfBoundsException.
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
