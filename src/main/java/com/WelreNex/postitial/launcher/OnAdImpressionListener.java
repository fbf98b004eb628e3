/*
 * Told each time an ad is shown or counts as viewed.
 */
package com.WelreNex.postitial.launcher;

public interface OnAdImpressionListener {
    void onImpression();
}
