/*
 * Records the newest instance of each activity class and answers whether a given instance is still
 * that one.
 */
package com.WelreNex.postitial.obfuscated;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Only the newest created instance of an activity class is valid; older ones are stale.
 */
public final class ActivityValidator {
	/**
	 * Keyed by class name and held weakly, so a recorded activity can still be garbage collected;
	 * once it is, no instance of that class counts as valid.
	 */
	private static final Map<String, WeakReference<Activity>> NEWEST = new HashMap<String, WeakReference<Activity>>();

	private final boolean valid;

	private ActivityValidator(boolean valid) {
		this.valid = valid;
	}

	public static synchronized void setNewest(Activity activity) {
		NEWEST.put(activity.getClass().getName(), new WeakReference<Activity>(activity));
	}

	public static synchronized ActivityValidator get(String className, Activity activity) {
		WeakReference<Activity> newest = NEWEST.get(className);
		// Compares by identity; an unknown class name or a collected activity gives false. The
		// answer is fixed when the validator is made and does not follow later setNewest calls.
		return new ActivityValidator(newest != null && newest.get() == activity);
	}

	public final boolean isValid() {
		return valid;
	}
}
