/*
 * Robolectric tests for the static entry that builds the ads object and for the launcher that
 * decides whether an ad shows. One Recorder turns each listener callback into a word in events,
 * and the reporter passed to init writes each error into reported, so a test checks a single
 * ordered list. The tests cover the default object before init, a failing key, the resume and
 * pause cycle, the overlay-permission gate, a timed disable, the main-thread ban on isAdLoaded,
 * and the launcher's timeout, show and stop paths.
 */
package com.WelreNex.postitial.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.WelreNex.android.configuration.LoadedParams;
import com.WelreNex.configuration.AdLaunchType;
import com.WelreNex.postitial.PostitialAds;
import com.WelreNex.postitial.launcher.AdLoadedListener;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.launcher.OnAdRequestedListener;
import com.WelreNex.postitial.launcher.OnAdRetrievedListener;
import com.WelreNex.postitial.launcher.OnAdSuitableListener;
import com.WelreNex.postitial.launcher.OnAdTimeoutListener;
import com.WelreNex.postitial.launcher.OnAppDoneListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import llc.ufwa.concurrency.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PostitialTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback names in the order they fired. Every Recorder in a test writes to this same list.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * One entry for each error the init reporter receives, made of the exception class, the key
     * and the id.
     */
    private final List<String> reported = new ArrayList<String>();

    /**
     * Implements all seven listener interfaces, so one object can be registered for every kind of
     * event.
     */
    final class Recorder implements AdLoadedListener, OnAdImpressionListener, OnAdRequestedListener,
            OnAdRetrievedListener, OnAdSuitableListener, OnAdTimeoutListener, OnAppDoneListener {
        public void onAdLoaded() { events.add("loaded"); }
        public void onImpression() { events.add("impression"); }
        public void onRequested() { events.add("requested"); }
        public void onRetrieved() { events.add("retrieved"); }
        public void onSuitable() { events.add("suitable"); }
        public void onTimeout() { events.add("timeout"); }
        public void onAppDone() { events.add("appDone"); }
    }

    @Before
    public void forgetInit() throws Exception {
        // The entry's instance is static and Robolectric keeps it from test to test.
        final Field instance = Postitial.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // After this reset, Postitial.get() returns the uninitialised default object that
        // inertBeforeInitAndAfterFailingProvider checks.
        instance.set(null, new DefaultPostitialAds());
    }

    /**
     * Always uses app id "app-1" and registers one recorder on every listener. The permission flag
     * is passed straight to init.
     */
    private PostitialAds start(final String appKey, final boolean overlayPermissionRequired) {
        final PostitialAds ads = Postitial.init(context, "app-1", appKey, overlayPermissionRequired,
                (t, key, id) -> reported.add(t.getClass().getSimpleName() + " " + key + " " + id));
        final Recorder r = new Recorder();
        ads.addOnAdLoadedListener(r);
        ads.addOnAdImpressionListener(r);
        ads.addOnAdRequestedListener(r);
        ads.addOnAdRetrievedListener(r);
        ads.addOnAdSuitableListener(r);
        ads.addOnAdTimeoutListener(r);
        ads.addOnAppDoneListener(r);
        return ads;
    }

    /**
     * Runs isAdLoaded on a new thread and blocks for the answer, because the same call on the main
     * thread throws.
     */
    private static boolean isAdLoadedOffMainThread(final PostitialAds ads) throws Exception {
        final FutureTask<Boolean> task = new FutureTask<Boolean>(ads::isAdLoaded);
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void startReadsDeviceIdVersionAndConfiguration() {
        // A known ANDROID_ID lets getDeviceID be compared with a fixed value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        final PostitialAds ads = start("key-1", false);
        assertSame(ads, Postitial.get());
        assertEquals("a1b2c3", ads.getDeviceID());
        assertEquals("1.0", ads.getVersion());
        assertTrue(ads.getConfiguration().getAdLauncher() instanceof AdLauncherImpl);
        // A successful init reports no error.
        assertTrue(reported.isEmpty());
    }

    @Test
    public void inertBeforeInitAndAfterFailingProvider() throws Exception {
        final PostitialAds before = Postitial.get();
        assertNull(before.getConfiguration());
        // Before init, get() returns the default object: it has no configuration, returns a fixed
        // text as the device id, and isAdLoaded returns false without throwing even on the main
        // thread.
        assertEquals("Not Inititalized", before.getDeviceID());
        assertFalse(before.isAdLoaded());

        final PostitialAds failed = start("", false);
        // An empty key makes init report an IllegalArgumentException. The object it returns has no
        // configuration and a device id of "0".
        assertEquals(Arrays.asList("IllegalArgumentException  app-1"), reported);
        assertNull(failed.getConfiguration());
        assertEquals("0", failed.getDeviceID());
        // On the failed object, resume and manual launch neither throw nor fire any listener.
        failed.onResumed(context);
        failed.manualLaunchAd(AdLaunchType.MANUAL);
        assertFalse(isAdLoadedOffMainThread(failed));
        assertTrue(events.isEmpty());
    }

    @Test
    public void resumePreparesAndPauseLaunches() {
        final PostitialAds ads = start("key-1", false);
        // Resume alone fires requested, retrieved and loaded, in that order and without idling the
        // looper.
        ads.onResumed(context);
        assertEquals(Arrays.asList("requested", "retrieved", "loaded"), events);
        events.clear();
        // Pause is given a bare activity that is built but never created.
        ads.onPaused(Robolectric.buildActivity(Activity.class).get());
        // The stand-in controller reports done at once and shows nothing.
        assertEquals(Arrays.asList("suitable", "appDone"), events);
    }

    @Test
    public void resumeAndPauseDroppedWithoutOverlayPermission() {
        final PostitialAds ads = start("key-1", true);
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        // When the permission is required but not granted, resume and pause fire nothing. Once it
        // is granted, the same pair gives all five events.
        ShadowSettings.setCanDrawOverlays(false);
        ads.onResumed(activity);
        ads.onPaused(activity);
        assertTrue(events.isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        ads.onResumed(activity);
        ads.onPaused(activity);
        assertEquals(Arrays.asList("requested", "retrieved", "loaded", "suitable", "appDone"), events);
    }

    @Test
    public void manualLaunchWaitsOutDisableFor() {
        final PostitialAds ads = start("key-1", false);
        // Manual launches are blocked for 1000 ms of main-looper time. A launch at 999 ms still
        // records nothing, and one at 1000 ms reaches suitable and appDone.
        ads.disableFor(1000);
        ads.manualLaunchAd(AdLaunchType.MANUAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        ads.manualLaunchAd(AdLaunchType.MANUAL);
        // The blocked launches are dropped, not queued: only one suitable and appDone pair appears
        // later.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        ads.manualLaunchAd(AdLaunchType.MANUAL);
        assertEquals(Arrays.asList("suitable", "appDone"), events);
    }

    @Test
    public void isAdLoadedOnlyOffTheMainThread() throws Exception {
        final PostitialAds ads = start("key-1", false);
        assertTrue(isAdLoadedOffMainThread(ads));
        // On the test's main thread the same call throws.
        assertThrows(RuntimeException.class, ads::isAdLoaded);
    }

    @Test
    public void launcherTimesOutShowsAndStops() {
        final boolean[] ready = {false};
        final List<String> calls = new ArrayList<String>();
        // showAd calls shown and then done(true) at once. ready[0] sets the readiness, and calls
        // records prepare and cancel.
        final AdController controller = new AdController() {
            public void prepareAd(AdLaunchType launchType) { calls.add("prepare"); }
            public void showAd(AdLaunchType launchType, Callback<Void, Boolean> done, Callback<Void, Void> shown) {
                shown.call(null);
                done.call(true);
            }
            public boolean isAdReady() { return ready[0]; }
            public void setButtonHeight(int buttonHeight) { }
            public void cancel() { calls.add("cancel"); }
            public LoadedParams getLoadedParams() { return null; }
        };
        // The recorder is registered only as suitable, timeout, impression and app-done listener,
        // so only those four words can appear.
        final ListenerRegistry registry = new ListenerRegistry();
        final Recorder r = new Recorder();
        registry.addListener((OnAdSuitableListener) r);
        registry.addListener((OnAdTimeoutListener) r);
        registry.addListener((OnAdImpressionListener) r);
        registry.addListener((OnAppDoneListener) r);
        final AdLauncher launcher = new AdLauncherImpl(controller, registry);

        // When the controller is not ready, a launch gives suitable and then timeout. When it is
        // ready, shown gives impression and done gives appDone. After stop, a launch gives
        // nothing, and the controller sees one cancel and no prepareAd.
        launcher.launchAd(AdLaunchType.MANUAL);
        ready[0] = true;
        launcher.launchAd(AdLaunchType.MANUAL);
        launcher.stop();
        launcher.launchAd(AdLaunchType.MANUAL);
        assertEquals(Arrays.asList("suitable", "timeout", "suitable", "impression", "appDone"), events);
        assertEquals(Arrays.asList("cancel"), calls);
    }
}
