/*
 * Closes the backing ad-viewing activity: it first sends the activity's whole task to the back,
 * then finishes the activity itself.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.activity.backing.AdViewingActivityImpl;

public final class ActivityFinisher implements ActivityCloser {
	private AdViewingActivityImpl activity;

	public ActivityFinisher(AdViewingActivityImpl activity) {
		this.activity = activity;
	}

	@Override 
	public final void close() {
		// Passing true lets this work even when the activity is not the root of its task.
		activity.moveTaskToBack(true);
		activity.finish();
	}
}
