/*
 * Postitial ads implementation that ignores every listener registration, lifecycle callback,
 * manual launch and disable request. Its queries answer as if nothing were initialized:
 * configurations are null, the version and device ID are fixed "not initialized" strings, and the
 * ad-loaded check is false. The class is not final, so subclasses such as DefaultPostitialAds
 * reuse all of this.
 */
package com.WelreNex.postitial.obfuscated;

import android.app.Activity;
import android.content.Context;

import com.WelreNex.configuration.AdLaunchType;
import com.WelreNex.postitial.InterstitialAds;
import com.WelreNex.postitial.PostitialAds;
import com.WelreNex.postitial.launcher.AdLoadedListener;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.launcher.OnAdRequestedListener;
import com.WelreNex.postitial.launcher.OnAdRetrievedListener;
import com.WelreNex.postitial.launcher.OnAdSuitableListener;
import com.WelreNex.postitial.launcher.OnAdTimeoutListener;
import com.WelreNex.postitial.launcher.OnAppDoneListener;

public class NoOpPostitialAds implements PostitialAds {

    @Override
    public PostitialConfiguration getConfiguration() {
        // Null, so callers must check it before use.
        return null;
    }

    @Override
    public String getVersion() {
        return "not intitialized yet";
    }

    @Override
    public PostitialConfiguration getInterstitialConfiguration() {
        // Also null, the same as getConfiguration.
        return null;
    }

    @Override
    public InterstitialAds getInterstitialAds(final String placementName) {
        // Returns a new do-nothing interstitial object on each call, whatever the placement name,
        // so the result is never null. PostitialAdsImpl throws here instead.
        return new NoOpInterstitialAds();
    }

    @Override
    public String getDeviceID() {
        // Here the device ID is this fixed text, whereas PostitialAdsImpl answers "0" when it has
        // no device info.
        return "Not Inititalized";
    }

    @Override
    public void addOnAdLoadedListener(final AdLoadedListener listener) {
    }

    @Override
    public void addOnAppDoneListener(final OnAppDoneListener listener) {

    }

    @Override
    public void addOnAdImpressionListener(final OnAdImpressionListener listener) {

    }

    @Override
    public void addOnAdRequestedListener(final OnAdRequestedListener listener) {

    }

    @Override
    public void addOnAdRetrievedListener(final OnAdRetrievedListener listener) {

    }

    @Override
    public void addOnAdSuitableListener(final OnAdSuitableListener listener) {

    }

    @Override
    public void addOnAdTimeoutListener(final OnAdTimeoutListener listener) {

    }

    @Override
    public void onResumed(final Context context) {

    }

    @Override
    public void onPaused(final Activity activity) {

    }

    @Override
    public boolean isAdLoaded() {
        // Always false, so nothing launched through this object is ever reported as loaded.
        return false;
    }

    @Override
    public void manualLaunchAd(final AdLaunchType launchTypeInfo) {
    }

    @Override
    public void disableFor(final long timeMS) {
    }
}
