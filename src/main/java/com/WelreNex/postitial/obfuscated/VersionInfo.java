/*
 * Holds the version string "1.0" behind a private constructor.
 */
package com.WelreNex.postitial.obfuscated;

final class VersionInfo {
    private VersionInfo() {
    }

    static String getVersion() {
        return "1.0";
    }
}
