package com.WelreNex.postitial.obfuscated;

import android.content.Context;

final class CrashReporter {
    private CrashReporter() {
    }

    /**
     * Hands the throwable with the app's key and id to the app's reporter, when there is one.
     */
    static void report(final Throwable t, final Context context, final String appKey, final String appID,
                       final ErrorReporter reporter) {
        if (reporter != null)
            reporter.report(t, appKey, appID);
    }
}
