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
 * The app's listeners of every kind; each is told the events of the kinds it implements.
 */
public final class ListenerRegistry {
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void addListener(final Object listener) {
        listeners.add(listener);
    }

    void loaded() {
        for (final Object l : listeners) if (l instanceof AdLoadedListener) ((AdLoadedListener) l).onAdLoaded();
    }

    public void impression() {
        for (final Object l : listeners) if (l instanceof OnAdImpressionListener) ((OnAdImpressionListener) l).onImpression();
    }

    void requested() {
        for (final Object l : listeners) if (l instanceof OnAdRequestedListener) ((OnAdRequestedListener) l).onRequested();
    }

    void retrieved() {
        for (final Object l : listeners) if (l instanceof OnAdRetrievedListener) ((OnAdRetrievedListener) l).onRetrieved();
    }

    void suitable() {
        for (final Object l : listeners) if (l instanceof OnAdSuitableListener) ((OnAdSuitableListener) l).onSuitable();
    }

    void timeout() {
        for (final Object l : listeners) if (l instanceof OnAdTimeoutListener) ((OnAdTimeoutListener) l).onTimeout();
    }

    void appDone() {
        for (final Object l : listeners) if (l instanceof OnAppDoneListener) ((OnAppDoneListener) l).onAppDone();
    }
}
