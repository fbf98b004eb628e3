/*
 * Default ads implementation that inherits every no-op behaviour of NoOpPostitialAds unchanged.
 */
package com.WelreNex.postitial.obfuscated;

public final class DefaultPostitialAds extends NoOpPostitialAds {
}
