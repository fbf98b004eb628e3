package com.WelreNex.activities.behindoverlay;

public interface OverlayClosingController {
	/** The overlay is closed by the user. */
	void doneViewing();

	/** The ad has been on screen long enough to count as viewed. */
	void doneWithViewing();
}
