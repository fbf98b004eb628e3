/*
 * Launcher that ignores every resume, pause, launch, stop and disable call and always reports that
 * no ad is loaded. PostitialAdsImpl creates it when it has no configuration.
 */
package com.WelreNex.postitial.obfuscated;

import android.content.Context;

import com.WelreNex.configuration.AdLaunchType;

final class NoOpLauncher implements AdLauncher {
    /**
     * The parent is not stored.
     */
    NoOpLauncher(final PostitialAdsImpl parent) {
    }

    @Override
    public final void onResumed(final Context context) {
    }

    @Override
    public final void onPaused(final Context context) {
    }

    @Override
    public final void launchAd(final AdLaunchType launchType) {
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void disableFor(final long timeMS) {
    }

    @Override
    public final boolean isAdLoaded() {
        return false;
    }
}
