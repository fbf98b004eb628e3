/*
 * Maps each orientation lock ordinal to a switch case number: NONE is 1, PORTRAIT is 2, LANDSCAPE
 * is 3, and any other constant stays 0.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.android.overlay.OrientationLock;

public final class OrientationLockMap {
	public static final int[] CASE_BY_ORDINAL = new int[OrientationLock.values().length];

	static {
		// Each assignment is guarded on its own, so a constant missing at run time leaves its slot
		// at 0.
		try {
			CASE_BY_ORDINAL[OrientationLock.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			CASE_BY_ORDINAL[OrientationLock.PORTRAIT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			CASE_BY_ORDINAL[OrientationLock.LANDSCAPE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
