package com.lanvatia;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native speech engine, which cannot be had here. It answers only the option
 * queries that SdkInfo makes, each reply written as UTF-8 into data, and returns the length.
 */
public class AIEngine {
    public static final int AIENGINE_OPT_GET_VERSION = 1;
    public static final int AIENGINE_OPT_GET_MODULES = 2;

    public static int aiengine_opt(long engine, int opt, byte[] data, int size) {
        final String reply;
        if (AIENGINE_OPT_GET_VERSION == opt) {
            reply = "{\"version\":\"0.0.0-stub\"}";
        } else if (AIENGINE_OPT_GET_MODULES == opt) {
            reply = "stub";
        } else {
            return -1;
        }
        final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        final int len = Math.min(bytes.length, size);
        System.arraycopy(bytes, 0, data, 0, len);
        return len;
    }
}
