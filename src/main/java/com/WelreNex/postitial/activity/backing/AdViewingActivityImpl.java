/*
 * Shows an ad overlay screen. onCreate sets the orientation the intent asks for, shows a black
 * placeholder, and builds one controller that either closes the activity or reports an impression.
 * It then records itself as the newest instance of its class and posts a watchdog carrying that
 * controller on the main looper. Back presses go through the same controller.
 */
package com.WelreNex.postitial.activity.backing;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.WelreNex.activities.behindoverlay.OverlayClosingController;
import com.WelreNex.android.overlay.OrientationLock;
import com.WelreNex.postitial.obfuscated.ActivityCloser;
import com.WelreNex.postitial.obfuscated.ActivityFinisher;
import com.WelreNex.postitial.obfuscated.ActivityValidator;
import com.WelreNex.postitial.obfuscated.ActivityWatchdog;
import com.WelreNex.postitial.obfuscated.CloseOverlayRunnable;
import com.WelreNex.postitial.obfuscated.OrientationLockMap;
import com.WelreNex.postitial.obfuscated.Postitial;
import com.WelreNex.postitial.obfuscated.PostitialConfiguration;

import llc.ufwa.concurrency.AlwaysCatchingHandler;

/**
 * Activity that backs an ad overlay. Its intent may carry an OrientationLock under
 * EXTRA_ORIENTATION_LOCK; without one the orientation is not locked.
 */
public final class AdViewingActivityImpl extends Activity {
	public static final String EXTRA_ORIENTATION_LOCK = "com.WelreNex.orientationLock";

	/**
	 * Set in onCreate and shared by the watchdog and onBackPressed, so both close and report
	 * through one object.
	 */
	private OverlayClosingController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getSerializableExtra returns null when the extra is absent, and the cast throws
		// ClassCastException if some other Serializable sits under the key.
		OrientationLock lock = (OrientationLock) getIntent().getSerializableExtra(EXTRA_ORIENTATION_LOCK);
		// A null lock counts as NONE; the ordinal indexes OrientationLockMap's table, where case 2
		// chooses portrait, case 3 landscape, and any other value leaves the orientation
		// unspecified.
		switch(OrientationLockMap.CASE_BY_ORDINAL[(lock == null ? OrientationLock.NONE : lock).ordinal()]) {
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		final TextView placeholder = new TextView(this);
		placeholder.setBackgroundColor(Color.BLACK);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setText("Ad");
		setContentView(placeholder);

		final ActivityCloser closer = new ActivityFinisher(this);
		// doneViewing closes the activity through ActivityFinisher; doneWithViewing tells the
		// impression listeners, but the null check skips that when get() has no configuration.
		controller = new OverlayClosingController() {
			@Override
			public void doneViewing() {
				closer.close();
			}

			@Override
			public void doneWithViewing() {
				final PostitialConfiguration configuration = Postitial.get().getConfiguration();
				if(configuration != null) {
					configuration.getListenerRegistry().impression();
				}
			}
		};
		// Marks this instance as the newest of its class, so ActivityValidator reports older
		// instances of it as not valid.
		ActivityValidator.setNewest(this);
		final AlwaysCatchingHandler handler = new AlwaysCatchingHandler(Looper.getMainLooper());
		// The watchdog gets this activity, the handler it is posted on and the same controller
		// that back presses use.
		handler.postDelayed(new ActivityWatchdog(this, handler, controller), 0);
	}

	@Override
	public void onBackPressed() {
		// Runs the close step at once through the controller; super is not called, so Activity's
		// default back handling is skipped.
		new CloseOverlayRunnable(this, controller).run();
	}
}
