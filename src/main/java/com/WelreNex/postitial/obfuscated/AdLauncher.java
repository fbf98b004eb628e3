/*
 * Drives ad launches from the app's lifecycle; AdLauncherImpl is the implementation in this code.
 */
package com.WelreNex.postitial.obfuscated;

import android.content.Context;

import com.WelreNex.configuration.AdLaunchType;

public interface AdLauncher {
    void onResumed(Context context);

    void onPaused(Context context);

    void launchAd(AdLaunchType launchType);

    void stop();

    void disableFor(long timeMS);

    boolean isAdLoaded();
}
