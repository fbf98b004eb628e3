/*
 * Delayed follow-up posted by ActivityWatchdog. It reports to the watchdog's overlay controller
 * that viewing is done, or does nothing if no controller was given.
 */
package com.WelreNex.postitial.obfuscated;

final class ViewingDoneRunnable implements Runnable {
	private ActivityWatchdog parent;

	ViewingDoneRunnable(ActivityWatchdog parent) {  
		this.parent = parent;
	}

	@Override 
	public final void run() {
		if(parent.controller != null) {
			parent.controller.doneWithViewing();
		}
	}
}
