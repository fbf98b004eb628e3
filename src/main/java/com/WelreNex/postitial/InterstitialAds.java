/*
 * Handle for one placement's interstitial ads, as PostitialAds.getInterstitialAds hands one out by
 * placement name; it offers part of the same reads and listener hooks as PostitialAds, plus an
 * explicit load and launch.
 */
package com.WelreNex.postitial;

import android.app.Activity;
import android.content.Context;

import com.WelreNex.postitial.launcher.AdLoadedListener;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.launcher.OnAdTimeoutListener;
import com.WelreNex.postitial.obfuscated.PostitialConfiguration;

public interface InterstitialAds {
    PostitialConfiguration getConfiguration();

    String getVersion();

    String getDeviceID();

    void addOnAdLoadedListener(AdLoadedListener listener);

    void addOnAdImpressionListener(OnAdImpressionListener onAdImpressionListener);

    void launchInterstitial();

    void addOnAdTimeoutListener(OnAdTimeoutListener adTimeoutListener);

    void loadAd(Context context);

    boolean isAdLoaded();

    void onPaused(Activity activity);
}
