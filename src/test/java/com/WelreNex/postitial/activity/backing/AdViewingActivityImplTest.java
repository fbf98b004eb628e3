/*
 * Robolectric tests for the ad-viewing activity. The orientation it requests comes from an
 * optional intent extra. Creating a second instance finishes the first. Impression listeners fire
 * once 1000 ms of main-looper time has passed, and back finishes the activity. Every activity is
 * built through one helper that stops at the created state.
 */
package com.WelreNex.postitial.activity.backing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.WelreNex.android.overlay.OrientationLock;
import com.WelreNex.postitial.obfuscated.Postitial;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewingActivityImplTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A null lock leaves the extra out, and the first orientation check shows this gives the same
	 * unspecified orientation as NONE.
	 */
	private AdViewingActivityImpl create(OrientationLock lock) {
		final Intent intent = new Intent(context, AdViewingActivityImpl.class);
		if(lock != null) {
			intent.putExtra(AdViewingActivityImpl.EXTRA_ORIENTATION_LOCK, lock);
		}
		// Only create() runs, so the activity never reaches start or resume in these tests.
		return Robolectric.buildActivity(AdViewingActivityImpl.class, intent).create().get();
	}

	@Test
	public void locksOrientationFromTheIntent() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, create(null).getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, create(OrientationLock.NONE).getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, create(OrientationLock.PORTRAIT).getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, create(OrientationLock.LANDSCAPE).getRequestedOrientation());
	}

	@Test
	public void staleInstanceFinishedAndViewingDoneAfter1000ms() {
		final int[] impressions = {0};
		// The one-element array lets the lambda change the count that the checks below read.
		Postitial.init(context, "app-1", "key-1", false, null).addOnAdImpressionListener(() -> impressions[0]++);
		final AdViewingActivityImpl older = create(OrientationLock.NONE);
		final AdViewingActivityImpl newer = create(OrientationLock.NONE);
		shadowOf(Looper.getMainLooper()).idle();
		// Once queued work runs, the older instance is finishing and the newer one is not.
		assertTrue(older.isFinishing());
		assertFalse(newer.isFinishing());

		// At 999 ms nothing has fired, and one more millisecond crosses the 1000 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(0, impressions[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// Two impressions arrive, one for each created instance, even though the older instance
		// was finished earlier.
		assertEquals(2, impressions[0]);
	}

	@Test
	public void backClosesTheActivity() {
		final AdViewingActivityImpl activity = create(OrientationLock.PORTRAIT);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
