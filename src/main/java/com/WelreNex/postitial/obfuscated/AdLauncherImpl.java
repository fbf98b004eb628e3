/*
 * Keeps two pieces of state, a stop flag and a disable deadline, both volatile, so a write on one
 * thread is seen by launches on any other. Every launch checks both before it touches the
 * controller.
 */
package com.WelreNex.postitial.obfuscated;

import android.content.Context;
import android.os.SystemClock;

import com.WelreNex.configuration.AdLaunchType;

/**
 * Launcher over an ad controller: a resume prepares the next ad, a pause launches it, and each
 * step is told to the listeners in the registry.
 */
final class AdLauncherImpl implements AdLauncher {
	private final AdController controller;
	private final ListenerRegistry registry;
	private volatile long disabledUntil;
	private volatile boolean stopped;

	AdLauncherImpl(AdController controller, ListenerRegistry registry) {
		this.controller = controller;
		this.registry = registry;
	}

	@Override
	public final void onResumed(Context context) {
		controller.prepareAd(AdLaunchType.PAUSE);
		registry.requested();
		if(controller.isAdReady()) {
			registry.retrieved();
			registry.loaded();
		}
	}

	@Override
	public final void onPaused(Context context) {
		launchAd(AdLaunchType.PAUSE);
	}

	@Override
	public final void launchAd(AdLaunchType launchType) {
		// disabledUntil starts at 0, so nothing is blocked until disableFor is called; after
		// disableFor(60000) at elapsedRealtime 5000, launches return silently until the clock
		// reaches 65000.
		if(stopped || SystemClock.elapsedRealtime() < disabledUntil) {
			return;
		}
		registry.suitable();
		// suitable is told even when no ad is ready; timeout then follows and nothing is shown.
		if(!controller.isAdReady()) {
			registry.timeout();
			return;
		}
		// appDone fires from the done callback and impression from the shown callback, so these
		// listeners hear only what the controller reports back.
		controller.showAd(launchType, done -> {
			registry.appDone();
			return null;
		}, shown -> {
			registry.impression();
			return null;
		});
	}

	@Override
	public final void stop() {
		// Once stopped, no later launch gets past the first check; nothing in this class clears
		// the flag.
		stopped = true;
		controller.cancel();
	}

	@Override
	public final void disableFor(long timeMS) {
		// A later call replaces the deadline, even with a shorter one; zero or a negative time
		// leaves launches allowed.
		disabledUntil = SystemClock.elapsedRealtime() + timeMS;
	}

	@Override
	public final boolean isAdLoaded() {
		return controller.isAdReady();
	}
}
