/*
 * Told when a shown ad's done callback runs.
 */
package com.WelreNex.postitial.launcher;

public interface OnAppDoneListener {
    void onAppDone();
}
