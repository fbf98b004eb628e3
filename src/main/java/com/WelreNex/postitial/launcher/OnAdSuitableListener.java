/*
 * Told when a launch passes the stop and disable checks.
 */
package com.WelreNex.postitial.launcher;

public interface OnAdSuitableListener {
    void onSuitable();
}
