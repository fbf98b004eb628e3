package com.WelreNex.postitial.obfuscated;

/**
 * Settings of the thread a MainThreadExecutor posts to; it holds none, as that is always the main
 * thread.
 */
public final class ThreadConfig {
}
