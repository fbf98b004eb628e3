package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.WelreNexBannerView;

/**
 * Deferred load that goes ahead only if the banner's session id still matches the one captured in
 * the request.
 */
final class AdLoadRunnable implements Runnable {

	private AdLoadRequest request;

	AdLoadRunnable(AdLoadRequest request) {
		this.request = request;
	}

	@Override
	public final void run() {
		synchronized(request.banner) {
			// A newer load has started on this banner since the request was made
			if(WelreNexBannerView.getSessionId(request.banner) != request.sessionId) {
				WelreNexBannerView.getLogger().debug("session invalid not showing");
				return;
			}
		}
		
		request.banner.loadAd(request.context, request.adConfig);
	}

}
