/*
 * Robolectric tests showing that a banner view and a main-thread executor both hand their work to
 * the main looper instead of doing it at once. Two loads in a row end in exactly one child, but
 * only after the looper idles. Clearing removes that child only after a further idle. Tasks given
 * to the executor, from a worker thread or from the main thread, wait for the looper and never run
 * inline.
 */
package com.WelreNex.postitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.WelreNex.postitial.obfuscated.MainThreadExecutor;
import com.WelreNex.postitial.obfuscated.ThreadConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelreNexBannerViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void onlyTheNewerOfTwoLoadsShowsAndClearEmpties() {
		final WelreNexBannerView banner = new WelreNexBannerView(context);
		banner.load(context, "top");
		banner.load(context, "top");
		// Neither load has attached anything yet, so the loads must post their views and not add
		// them directly.
		assertEquals(0, banner.getChildCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, banner.getChildCount());
		assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

		banner.clear();
		// Clearing is deferred too, so the child stays until the looper idles below.
		assertEquals(1, banner.getChildCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void mainThreadExecutorRunsTasksOnTheMainLooperNeverInline() throws Exception {
		final MainThreadExecutor executor = new MainThreadExecutor(new ThreadConfig());
		final List<Thread> ranOn = new ArrayList<Thread>();
		// The first task is queued from a separate thread. join makes sure that call has returned
		// before the main-thread call is made.
		final Thread worker = new Thread(() -> executor.execute(() -> ranOn.add(Thread.currentThread())));
		worker.start();
		worker.join();
		executor.execute(() -> ranOn.add(Thread.currentThread()));
		// Even the task queued from the test's own main thread has not run inline, so nothing is
		// recorded yet.
		assertTrue(ranOn.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Both tasks ran, each once, on the main looper's thread.
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), ranOn);
	}
}
