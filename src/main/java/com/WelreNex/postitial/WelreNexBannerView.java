package com.WelreNex.postitial;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.WelreNex.postitial.obfuscated.AdLoadRequest;
import com.WelreNex.postitial.obfuscated.ClearViewRunnable;
import com.WelreNex.postitial.obfuscated.MainThreadExecutor;
import com.WelreNex.postitial.obfuscated.ThreadConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Banner the app places in its layout. Each load starts a new session, so only the newest load
 * shows; as the ad service is not rebuilt, an ad is a plain placeholder view.
 */
public final class WelreNexBannerView extends FrameLayout {
	private static final Logger LOG = LoggerFactory.getLogger(WelreNexBannerView.class);

	private final MainThreadExecutor executor = new MainThreadExecutor(new ThreadConfig());
	private int sessionId;

	public WelreNexBannerView(Context context) {
		super(context);
	}

	public static int getSessionId(WelreNexBannerView banner) {
		return banner.sessionId;
	}

	public static Logger getLogger() {
		return LOG;
	}

	/**
	 * Asks for an ad; it is shown later on the main thread, unless another load is asked first.
	 */
	public final void load(Context context, String adConfig) {
		final int session;
		synchronized(this) {
			session = ++sessionId;
		}
		executor.execute(new AdLoadRequest(this, session, context, adConfig).newLoadRunnable());
	}

	public final void clear() {
		executor.execute(new ClearViewRunnable(this));
	}

	public final void loadAd(Context context, String adConfig) {
		final TextView placeholder = new TextView(context);
		placeholder.setBackgroundColor(Color.DKGRAY);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setText("Ad");
		addView(placeholder);
	}
}
