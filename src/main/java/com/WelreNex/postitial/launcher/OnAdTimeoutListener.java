/*
 * Told when a launch finds no ad ready to show.
 */
package com.WelreNex.postitial.launcher;

public interface OnAdTimeoutListener {
    void onTimeout();
}
