package com.WelreNex.postitial.obfuscated;

import android.content.Context;

import com.WelreNex.postitial.WelreNexBannerView;

/**
 * One load asked of a banner, tied to the banner's session id at the time it was asked.
 */
public final class AdLoadRequest {
	final WelreNexBannerView banner;
	final int sessionId;
	final Context context;
	final String adConfig;

	public AdLoadRequest(WelreNexBannerView banner, int sessionId, Context context, String adConfig) {
		this.banner = banner;
		this.sessionId = sessionId;
		this.context = context;
		this.adConfig = adConfig;
	}

	public final Runnable newLoadRunnable() {
		return new AdLoadRunnable(this);
	}
}
