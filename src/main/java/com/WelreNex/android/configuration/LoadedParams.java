package com.WelreNex.android.configuration;

import llc.ufwa.concurrency.Callback;

/**
 * Parameters of a loaded ad, as the ad controller hands them out; the library reads none of them.
 */
public final class LoadedParams {
	public LoadedParams(boolean first, boolean second, boolean third, Callback callback) {
	}
}
