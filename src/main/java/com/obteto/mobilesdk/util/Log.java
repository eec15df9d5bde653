/*
 * Logging wrapper under the SDK tag: info and debug calls do nothing, while error calls format
 * with String.format and go to the Android log.
 */
package com.obteto.mobilesdk.util;

import java.util.MissingFormatArgumentException;

public class Log {
    public static void i(String msg, Object... args) {
    }

    public static void d(String msg, Object... args) {
    }

    public static void e(String msg, Object... args) {
        try {
            android.util.Log.e(Globals.TAG, String.format(msg, args));
        } catch (MissingFormatArgumentException e) {
            // When the format string needs more arguments than given, logs that exception and then
            // the raw unformatted message.
            android.util.Log.e(Globals.TAG, "volar.Log", e);
            android.util.Log.e(Globals.TAG, msg);
        }
    }

    /**
     * Calling e with a message and a Throwable picks this overload rather than the varargs one.
     */
    public static void e(String msg, Throwable t) {
        android.util.Log.e(Globals.TAG, msg, t);
    }

    public static String getStackTraceString(Exception e) {
        return android.util.Log.getStackTraceString(e);
    }
}
