/*
 * Told, through the registry, when a resume finds an ad ready.
 */
package com.WelreNex.postitial.launcher;

public interface AdLoadedListener {
    void onAdLoaded();
}
