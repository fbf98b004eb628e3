/*
 * Interstitial ads implementation that does nothing. Listener registrations and load, launch and
 * pause calls are dropped, and no ad is ever reported as loaded. The configuration is null, while
 * the version and device ID are fixed strings saying nothing is initialized.
 */
package com.WelreNex.postitial.obfuscated;

import android.app.Activity;
import android.content.Context;

import com.WelreNex.postitial.InterstitialAds;
import com.WelreNex.postitial.launcher.AdLoadedListener;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.launcher.OnAdTimeoutListener;

public final class NoOpInterstitialAds implements InterstitialAds {
    @Override
    public final PostitialConfiguration getConfiguration() {
        // Null, so callers must check it before use.
        return null;
    }

    @Override
    public final String getVersion() {
        return "not intitialized yet";
    }

    @Override
    public final String getDeviceID() {
        return "Not Inititalized";
    }

    @Override
    public final void addOnAdLoadedListener(final AdLoadedListener listener) {

    }

    @Override
    public final void addOnAdImpressionListener(final OnAdImpressionListener onAdImpressionListener) {

    }

    @Override
    public final void launchInterstitial() {

    }

    @Override
    public final void addOnAdTimeoutListener(final OnAdTimeoutListener adTimeoutListener) {

    }

    @Override
    public final void loadAd(final Context context) {

    }

    @Override
    public final boolean isAdLoaded() {
        // Always false, so a caller polling for a load never sees one from this object.
        return false;
    }

    @Override
    public final void onPaused(final Activity activity) {

    }

}
