/*
 * The ad source the launcher drives: it prepares an ad for a launch type, reports readiness, shows
 * the ad with done and shown callbacks, or cancels.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.android.configuration.LoadedParams;
import com.WelreNex.configuration.AdLaunchType;

import llc.ufwa.concurrency.Callback;

interface AdController {
	void prepareAd(AdLaunchType launchType);

	void showAd(AdLaunchType launchType, Callback<Void, Boolean> onAdDoneCallback, Callback<Void, Void> onAdShownCallback);

	boolean isAdReady();

	void setButtonHeight(int buttonHeight);

	void cancel();

	LoadedParams getLoadedParams();
}
