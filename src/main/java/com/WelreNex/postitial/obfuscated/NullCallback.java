/*
 * Callback that ignores its argument and returns null. The StubAdController passed in is not kept.
 */
package com.WelreNex.postitial.obfuscated;

import llc.ufwa.concurrency.Callback;

final class NullCallback implements Callback {
	NullCallback(StubAdController stubAdController) {
		
	}

	@Override 
	public final Object call(Object t) {
		return null;
	}
}
