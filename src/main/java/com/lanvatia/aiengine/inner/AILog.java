/*
 * Thin static wrappers that pass debug and error messages to android.util.Log.
 */
package com.lanvatia.aiengine.inner;

import android.util.Log;

public class AILog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
