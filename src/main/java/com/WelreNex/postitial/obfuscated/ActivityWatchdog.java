/*
 * Checks whether the ad-viewing activity is still valid, using a validator looked up by the
 * activity's class name, and finishes the activity if it is not. After every check it posts a
 * ViewingDoneRunnable to the watchdog handler. That runnable reads this object's controller to
 * report that viewing is done.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.activities.behindoverlay.OverlayClosingController;
import com.WelreNex.postitial.activity.backing.AdViewingActivityImpl;

import llc.ufwa.concurrency.AlwaysCatchingHandler;

public final class ActivityWatchdog implements Runnable {
	final OverlayClosingController controller;
	private AdViewingActivityImpl activity;
	private AlwaysCatchingHandler watchdogHandler;

	public ActivityWatchdog(AdViewingActivityImpl activity, AlwaysCatchingHandler watchdogHandler, final OverlayClosingController controller) {
		this.activity = activity;
		this.watchdogHandler = watchdogHandler;
		this.controller = controller;
	}

	@Override 
	public final void run() {
		if(!ActivityValidator.get(activity.getClass().getName(), activity).isValid()) {
			activity.finish();
		}
		
		// This is posted whether or not the activity was just finished, and it runs 1000 ms later.
		watchdogHandler.postDelayed(new ViewingDoneRunnable(this), 1000);
	}
}
