/*
 * Executor that posts each task to the main looper's queue, so tasks run later on the UI thread
 * and never inline.
 */
package com.WelreNex.postitial.obfuscated;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs every task on the main looper.
 */
public final class MainThreadExecutor implements Executor {

	/**
	 * The config is not used.
	 */
	public MainThreadExecutor(ThreadConfig config) {
	}

	@Override
	public final void execute(Runnable r) {  
		new Handler(Looper.getMainLooper()).post(r);
	}
}
