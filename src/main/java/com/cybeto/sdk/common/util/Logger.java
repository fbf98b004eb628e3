/*
 * Formats messages and passes them to android.util.Log at debug, warn or error level.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

/** Logs MessageFormat patterns ({0}, {1}, ...) to android.util.Log. */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String pattern, Object... args) {
        Log.d(tag, format(pattern, args));
    }

    public static void debug(String tag, Throwable t, String pattern, Object... args) {
        Log.d(tag, format(pattern, args), t);
    }

    public static void warn(String tag, String pattern, Object... args) {
        Log.w(tag, format(pattern, args));
    }

    public static void error(String tag, String pattern, Object... args) {
        Log.e(tag, format(pattern, args));
    }

    private static String format(String pattern, Object... args) {
        // With no arguments the pattern is logged as is, so quotes and braces stay literal; with
        // arguments MessageFormat applies, where a single quote escapes and "''" prints one quote.
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
