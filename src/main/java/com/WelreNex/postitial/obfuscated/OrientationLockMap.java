package com.WelreNex.postitial.obfuscated;

import com.WelreNex.android.overlay.OrientationLock;

public final class OrientationLockMap {
	/**
	 * Maps each OrientationLock ordinal to case number 1, 2 or 3; any ordinal left unmapped stays
	 * 0.
	 */
	public static final int[] $SwitchMap$com$WelreNex$android$overlay$OrientationLock = new int[OrientationLock.values().length];

	static {
		// NoSuchFieldError is caught per constant, so a missing constant leaves only its own slot
		// unset.
		try {
			$SwitchMap$com$WelreNex$android$overlay$OrientationLock[OrientationLock.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$WelreNex$android$overlay$OrientationLock[OrientationLock.PORTRAIT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$WelreNex$android$overlay$OrientationLock[OrientationLock.LANDSCAPE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
