/*
 * The orientation an ad overlay locks to, with NONE meaning no lock.
 */
package com.WelreNex.android.overlay;

public enum OrientationLock {
	NONE, PORTRAIT, LANDSCAPE
}
