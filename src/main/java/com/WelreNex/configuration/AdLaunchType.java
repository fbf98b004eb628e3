package com.WelreNex.configuration;

/**
 * Why an ad is launched: when the app is paused, or when the app asks for one.
 */
public enum AdLaunchType {
    PAUSE, MANUAL
}
