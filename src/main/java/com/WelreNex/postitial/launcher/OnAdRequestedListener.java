/*
 * Told on each resume, after the launcher asks for an ad.
 */
package com.WelreNex.postitial.launcher;

public interface OnAdRequestedListener {
    void onRequested();
}
