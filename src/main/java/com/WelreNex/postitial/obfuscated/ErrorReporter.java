package com.WelreNex.postitial.obfuscated;

/**
 * The app's receiver of errors the library meets.
 */
public interface ErrorReporter {
    void report(Throwable t, String appKey, String appID);
}
