/*
 * The app-facing type of the ads library, returned by Postitial.get and Postitial.init. The app
 * registers listeners by kind, passes activity resumes and pauses through onResumed and onPaused,
 * and can launch an ad by hand or hold launches off for a while. Before init, get returns a
 * default instance; afterwards the configuration carries the device id and the listener registry.
 */
package com.WelreNex.postitial;

import android.app.Activity;
import android.content.Context;

import com.WelreNex.configuration.AdLaunchType;
import com.WelreNex.postitial.launcher.AdLoadedListener;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.launcher.OnAdRequestedListener;
import com.WelreNex.postitial.launcher.OnAdRetrievedListener;
import com.WelreNex.postitial.launcher.OnAdSuitableListener;
import com.WelreNex.postitial.launcher.OnAdTimeoutListener;
import com.WelreNex.postitial.launcher.OnAppDoneListener;
import com.WelreNex.postitial.obfuscated.PostitialConfiguration;

public interface PostitialAds {
    PostitialConfiguration getConfiguration();

    String getVersion();

    PostitialConfiguration getInterstitialConfiguration();

    /**
     * Returns a per-placement handle, described in InterstitialAds.
     */
    InterstitialAds getInterstitialAds(String placementName);

    String getDeviceID();

    void addOnAdLoadedListener(AdLoadedListener listener);

    void addOnAppDoneListener(OnAppDoneListener listener);

    void addOnAdImpressionListener(OnAdImpressionListener listener);

    void addOnAdRequestedListener(OnAdRequestedListener listener);

    void addOnAdRetrievedListener(OnAdRetrievedListener listener);

    void addOnAdSuitableListener(OnAdSuitableListener listener);

    void addOnAdTimeoutListener(OnAdTimeoutListener listener);

    void onResumed(Context context);

    void onPaused(Activity activity);

    boolean isAdLoaded();

    /**
     * The launch type says why the ad is shown; the example app passes MANUAL.
     */
    void manualLaunchAd(AdLaunchType launchTypeInfo);

    void disableFor(long timeMS);
}
