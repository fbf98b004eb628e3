/*
 * Told when a resume finds an ad ready, just before loaded.
 */
package com.WelreNex.postitial.launcher;

public interface OnAdRetrievedListener {
    void onRetrieved();
}
