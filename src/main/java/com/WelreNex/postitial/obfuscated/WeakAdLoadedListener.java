/*
 * Ad-loaded listener that holds its delegate only through a weak reference, so registering it does
 * not keep the delegate alive. Once the delegate is collected, callbacks are silently dropped.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.launcher.AdLoadedListener;

import java.lang.ref.WeakReference;

public final class WeakAdLoadedListener implements AdLoadedListener {
    private final WeakReference<AdLoadedListener> listenerRef;

    public WeakAdLoadedListener(final AdLoadedListener listener) {
        listenerRef = new WeakReference<AdLoadedListener>(listener);
    }

    @Override
    public final void onAdLoaded() {
        // The reference is read once into a local, so it cannot be cleared between the null check
        // and the call.
        final AdLoadedListener listener = listenerRef.get();
        if (listener != null)
            listener.onAdLoaded();
    }
}
