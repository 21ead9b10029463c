/*
 * Each method passes its tag and message straight through: debug goes to the debug level, error to
 * error, and both log overloads to info, the second with a throwable attached.
 */
package com.cyvenor.common;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public final class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg, Throwable throwable) {
        Log.i(tag, msg, throwable);
    }
}
