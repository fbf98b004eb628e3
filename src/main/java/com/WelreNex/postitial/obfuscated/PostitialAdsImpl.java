/*
 * Main ads entry point, built from a configuration provider. The constructor tries once to build
 * the configuration. If that fails, it reports the crash and keeps a null configuration. After
 * that, listener registrations are dropped, the device ID is "0", and every launcher call goes to
 * a fresh NoOpLauncher. Otherwise, resume, pause, launch, disable and ad-loaded calls are
 * forwarded to the configuration's launcher. On Android 6.0 and later, resume and pause are
 * skipped when overlay permission is required but not granted.
 */
package com.WelreNex.postitial.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation backed by the provided configuration; falls back to a no-op
 * launcher when the configuration could not be created.
 */
public class PostitialAdsImpl implements PostitialAds {
    private static final Logger LOG = LoggerFactory.getLogger(PostitialAdsImpl.class);

    /**
     * This is null when the provider threw. Every method below either checks it or reaches the
     * launcher through activeLauncher.
     */
    private PostitialConfiguration configuration;
    /**
     * When true, on API 23 and later, resume and pause reach the launcher only if the context can
     * draw overlays.
     */
    private final boolean overlayPermissionRequired;

    PostitialAdsImpl(final Context context, final String appID, final String appKey,
                     final ConfigurationProvider configurationProvider, final boolean overlayPermissionRequired,
                     final ErrorReporter reporter) {

        this.overlayPermissionRequired = overlayPermissionRequired;

        // Throwable is caught here, so even an Error thrown while building the configuration
        // leaves a usable object instead of a failed construction.
        try {
            LOG.debug("making configuration");
            this.configuration = configurationProvider.provide();
        } catch (final Throwable t) {
            // The failure is passed to the given reporter, together with the context and the app's
            // key and ID, before it is logged.
            CrashReporter.report(t, context, appKey, appID, reporter);
            LOG.error("<Postitial><9>, Error in initializing", t);
            configuration = null;
        }
    }

    @Override
    public PostitialConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Looks up the launcher on each call, or creates a new NoOpLauncher when there is no
     * configuration, so callers never need their own null check.
     */
    private AdLauncher activeLauncher() {
        return configuration != null ? configuration.getAdLauncher() : new NoOpLauncher(this);
    }

    @Override
    public String getVersion() {
        return VersionInfo.getVersion();
    }

    @Override
    public String getDeviceID() {
        // Returns "0" when either the configuration or its device info is null.
        return configuration != null && configuration.getDeviceInfo() != null ? configuration.getDeviceInfo().getDeviceId() : "0";
    }

    @Override
    public void addOnAdLoadedListener(final AdLoadedListener listener) {
        // The listener is silently dropped when there is no configuration. Every listener method
        // below follows the same pattern.
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void addOnAppDoneListener(final OnAppDoneListener listener) {
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void addOnAdImpressionListener(final OnAdImpressionListener listener) {
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void addOnAdRequestedListener(final OnAdRequestedListener listener) {
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void addOnAdRetrievedListener(final OnAdRetrievedListener listener) {
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void addOnAdSuitableListener(final OnAdSuitableListener listener) {
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void addOnAdTimeoutListener(final OnAdTimeoutListener listener) {
        if (configuration != null)
            configuration.getListenerRegistry().addListener(listener);
    }

    @Override
    public void onResumed(final Context context) {

        // For example, on API 26 with the permission required but not granted, the call is
        // skipped. On API 21, or when the permission is not required, it is always forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && overlayPermissionRequired) {
            if (Settings.canDrawOverlays(context))
                activeLauncher().onResumed(context);
        } else {
            activeLauncher().onResumed(context);
        }

    }

    @Override
    public void onPaused(final Activity activity) {
        // Uses the same gate as onResumed, with the activity checked as the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && overlayPermissionRequired) {
            if (Settings.canDrawOverlays(activity))
                activeLauncher().onPaused(activity);
        } else {
            activeLauncher().onPaused(activity);
        }
    }

    @Override
    public void manualLaunchAd(final AdLaunchType launchTypeInfo) {
        LOG.debug("Manual launch " + launchTypeInfo);
        // Without a configuration, this goes to a NoOpLauncher and has no effect.
        activeLauncher().launchAd(launchTypeInfo);
    }

    @Override
    public void disableFor(final long timeMS) {
        // The disable duration is in milliseconds and is handed to the launcher unchanged. Without
        // a configuration, it has no effect.
        activeLauncher().disableFor(timeMS);
    }

    @Override
    public PostitialConfiguration getInterstitialConfiguration() {
        // Returns the same object as getConfiguration, so it is null whenever setup failed.
        return configuration;
    }

    @Override
    public InterstitialAds getInterstitialAds(final String placementName) {
        // Throws for every placement name. Interstitial ads cannot be obtained from this class.
        throw new RuntimeException("not supported here, stub");
    }

    @Override
    public boolean isAdLoaded() {
        // Precondition: this must be called off the main thread. A call from the main looper's
        // thread throws before the launcher is asked.
        if (Looper.getMainLooper() == Looper.myLooper())
            throw new RuntimeException("You cannot call this from the main thread");

        // Without a configuration, the NoOpLauncher answers false.
        return activeLauncher().isAdLoaded();
    }
}
