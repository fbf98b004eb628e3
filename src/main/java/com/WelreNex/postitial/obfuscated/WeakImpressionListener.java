/*
 * Impression listener that holds its delegate only through a weak reference, so registering it
 * does not keep the delegate alive. After the delegate is garbage collected, impression callbacks
 * are silently ignored.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.launcher.OnAdImpressionListener;

import java.lang.ref.WeakReference;

public final class WeakImpressionListener implements OnAdImpressionListener {
    private final WeakReference<OnAdImpressionListener> listenerRef;

    public WeakImpressionListener(final OnAdImpressionListener listener) {
        listenerRef = new WeakReference<OnAdImpressionListener>(listener);
    }

    @Override
    public final void onImpression() {
        // The reference is read once into a local, so it cannot be cleared between the null check
        // and the call.
        final OnAdImpressionListener listener = listenerRef.get();
        if (listener != null)
            listener.onImpression();
    }
}
