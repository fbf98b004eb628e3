/*
 * Ad-retrieved listener that holds its delegate only through a weak reference, so registering it
 * does not keep the delegate alive. After the delegate is garbage collected, retrieval callbacks
 * are silently ignored.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.launcher.OnAdRetrievedListener;

import java.lang.ref.WeakReference;

public final class WeakAdRetrievedListener implements OnAdRetrievedListener {
    private final WeakReference<OnAdRetrievedListener> listenerRef;

    public WeakAdRetrievedListener(final OnAdRetrievedListener listener) {
        listenerRef = new WeakReference<OnAdRetrievedListener>(listener);
    }

    @Override
    public final void onRetrieved() {
        // The reference is read once into a local, so it cannot be cleared between the null check
        // and the call.
        final OnAdRetrievedListener listener = listenerRef.get();
        if (listener != null)
            listener.onRetrieved();
    }
}
