/*
 * Wraps the removal of every child view from the given banner view as a task that can be posted to
 * a handler or executor.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.WelreNexBannerView;

public final class ClearViewRunnable implements Runnable {

	private WelreNexBannerView view;

	public ClearViewRunnable(WelreNexBannerView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		view.removeAllViews();
	}
}
