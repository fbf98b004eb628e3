/*
 * Holds one shared PostitialAds in a volatile static field, so an instance set by init on one
 * thread is seen by get on any other; each init call replaces it. init hands PostitialAdsImpl a
 * provider lambda that builds the configuration: it rejects a null or empty app key, reads the
 * Android ID, and wires one listener registry into both the configuration and a launcher over
 * StubAdController.
 */
package com.WelreNex.postitial.obfuscated;

import android.content.Context;
import android.provider.Settings;

import com.WelreNex.postitial.PostitialAds;

/**
 * The library's entry: the app calls init once, and reads the instance with get; before init, get
 * gives the inert DefaultPostitialAds.
 */
public final class Postitial {
    private static volatile PostitialAds instance = new DefaultPostitialAds();

    private Postitial() {
    }

    public static PostitialAds get() {
        return instance;
    }

    public static PostitialAds init(final Context context, final String appID, final String appKey,
                                    final boolean overlayPermissionRequired, final ErrorReporter reporter) {
        instance = new PostitialAdsImpl(context, appID, appKey, () -> {
            // This check runs only when the provider is called, not when init itself runs.
            if (appKey == null || appKey.isEmpty())
                throw new IllegalArgumentException("no app key");
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            final ListenerRegistry registry = new ListenerRegistry();
            return new PostitialConfiguration(new DeviceInfo(androidId), registry, new AdLauncherImpl(new StubAdController(), registry));
        }, overlayPermissionRequired, reporter);
        return instance;
    }
}
