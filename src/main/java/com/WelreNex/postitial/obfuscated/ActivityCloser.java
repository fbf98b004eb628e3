/*
 * Closes an activity; the overlay's controller calls it when the user closes.
 */
package com.WelreNex.postitial.obfuscated;

public interface ActivityCloser {
	void close();
}
