/*
 * Ad controller that shows nothing. It reports that it is always ready, and showAd completes at
 * once by passing false to the done callback. getLoadedParams builds new params with a
 * NullCallback on every call.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.android.configuration.LoadedParams;
import com.WelreNex.configuration.AdLaunchType;

import llc.ufwa.concurrency.Callback;

final class StubAdController implements AdController {
	@Override 
	public final void prepareAd(AdLaunchType launchType) {
		
	}

	@Override 
	public final void showAd(AdLaunchType launchType, Callback<Void, Boolean> onAdDoneCallback, Callback<Void, Void> onAdShownCallback) {
		// Runs synchronously on the caller's thread. The shown callback is never invoked.
		onAdDoneCallback.call(false);
	}

	@Override 
	public final boolean isAdReady() {
		return true;
	}

	@Override 
	public final void setButtonHeight(int buttonHeight) {
		
	}

	@Override 
	public final void cancel() {
		
	}

	@Override 
	public final LoadedParams getLoadedParams() {
		return new LoadedParams(true, false, false, new NullCallback(this));
	}
}
