/*
 * Keeps seven copy-on-write lists, one per listener kind. Overloaded addListener calls fill them,
 * the overload being chosen by the listener's type, and nothing in this class removes an entry.
 * The launcher and the overlay activity send events through the methods below, each walking only
 * its own list.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.postitial.launcher.AdLoadedListener;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.launcher.OnAdRequestedListener;
import com.WelreNex.postitial.launcher.OnAdRetrievedListener;
import com.WelreNex.postitial.launcher.OnAdSuitableListener;
import com.WelreNex.postitial.launcher.OnAdTimeoutListener;
import com.WelreNex.postitial.launcher.OnAppDoneListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's listeners, kept by kind; each kind is told its own event.
 */
public final class ListenerRegistry {
    /**
     * CopyOnWriteArrayList lets a listener be added while an event is being sent: each loop walks
     * a snapshot, so a listener added during a callback first hears the next event.
     */
    private final List<AdLoadedListener> loadedListeners = new CopyOnWriteArrayList<AdLoadedListener>();
    private final List<OnAdImpressionListener> impressionListeners = new CopyOnWriteArrayList<OnAdImpressionListener>();
    private final List<OnAdRequestedListener> requestedListeners = new CopyOnWriteArrayList<OnAdRequestedListener>();
    private final List<OnAdRetrievedListener> retrievedListeners = new CopyOnWriteArrayList<OnAdRetrievedListener>();
    private final List<OnAdSuitableListener> suitableListeners = new CopyOnWriteArrayList<OnAdSuitableListener>();
    private final List<OnAdTimeoutListener> timeoutListeners = new CopyOnWriteArrayList<OnAdTimeoutListener>();
    private final List<OnAppDoneListener> appDoneListeners = new CopyOnWriteArrayList<OnAppDoneListener>();

    /**
     * Duplicates are kept, so the same listener added twice is told twice; since every kind is a
     * no-argument void interface, a bare lambda needs a cast to pick an overload.
     */
    public void addListener(final AdLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addListener(final OnAdImpressionListener listener) {
        impressionListeners.add(listener);
    }

    public void addListener(final OnAdRequestedListener listener) {
        requestedListeners.add(listener);
    }

    public void addListener(final OnAdRetrievedListener listener) {
        retrievedListeners.add(listener);
    }

    public void addListener(final OnAdSuitableListener listener) {
        suitableListeners.add(listener);
    }

    public void addListener(final OnAdTimeoutListener listener) {
        timeoutListeners.add(listener);
    }

    public void addListener(final OnAppDoneListener listener) {
        appDoneListeners.add(listener);
    }

    /**
     * Listeners run in the order added, on the caller's thread; an exception from one skips the
     * rest and reaches the caller.
     */
    void loaded() {
        for (final AdLoadedListener listener : loadedListeners)
            listener.onAdLoaded();
    }

    /**
     * Public, unlike the other senders, as the overlay activity in another package calls it.
     */
    public void impression() {
        for (final OnAdImpressionListener listener : impressionListeners)
            listener.onImpression();
    }

    /**
     * Sent on each resume, after the launcher asks the controller to prepare an ad.
     */
    void requested() {
        for (final OnAdRequestedListener listener : requestedListeners)
            listener.onRequested();
    }

    /**
     * Sent only when the controller is ready at that resume, just before loaded.
     */
    void retrieved() {
        for (final OnAdRetrievedListener listener : retrievedListeners)
            listener.onRetrieved();
    }

    /**
     * Sent by each launch that is neither stopped nor disabled, before readiness is checked.
     */
    void suitable() {
        for (final OnAdSuitableListener listener : suitableListeners)
            listener.onSuitable();
    }

    /**
     * Sent when such a launch finds no ad ready.
     */
    void timeout() {
        for (final OnAdTimeoutListener listener : timeoutListeners)
            listener.onTimeout();
    }

    /**
     * Sent from the done callback passed to showAd.
     */
    void appDone() {
        for (final OnAppDoneListener listener : appDoneListeners)
            listener.onAppDone();
    }
}
