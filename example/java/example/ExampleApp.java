/*
 * Runs one JUnit test that builds a game activity under Robolectric and walks it through the ads,
 * publisher and grid libraries in that order, printing what each call returns. The activity is
 * also the grid's reporting client, its report and its analytics tracker, so events raised by
 * those libraries come back through its own methods and are printed too. Work posted to the main
 * thread runs only when idle() drains the main looper, which is why the test idles after banner
 * calls and while it waits for the grid. At the end it prints every request the local back end
 * logged, then stops the server.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.WelreNex.android.overlay.OrientationLock;
import com.WelreNex.configuration.AdLaunchType;
import com.WelreNex.postitial.PostitialAds;
import com.WelreNex.postitial.WelreNexBannerView;
import com.WelreNex.postitial.activity.backing.AdViewingActivityImpl;
import com.WelreNex.postitial.launcher.OnAdImpressionListener;
import com.WelreNex.postitial.obfuscated.Postitial;
import com.WelreNex.postitial.obfuscated.WeakImpressionListener;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.publisher.AppMetricsHelper;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherBackendCommunication;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

/**
 * The app's part, run under Robolectric: a game's activity that uses the three libraries against
 * the back-end stand-in, which answers from the files in example/data ("{base}" in them becomes
 * the stand-in's URL). It prints what each call gave back; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * View id given to the grid button in onCreate; playGrid passes the same id to the grid
     * manager and later looks the button up by it, so the two must match.
     */
    static final int GRID_BUTTON_ID = 1;

    /**
     * The activity implements the news client, its report and the analytics tracker itself, so
     * each callback from the grid library lands in one of the say calls below.
     */
    public static class GameActivity extends Activity
            implements SoftNewsManager.NewsReportingClient, SoftNewsManager.Report, BigQueryTracker {
        /**
         * Built in onCreate; playGrid wraps it in the grid's view helper and later reads the last
         * URL it was asked to load.
         */
        WebView webView;
        WelreNexBannerView banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The button, web view and banner sit in one layout, so findViewById(GRID_BUTTON_ID)
            // can find the button later.
            LinearLayout layout = new LinearLayout(this);
            Button gridButton = new Button(this);
            gridButton.setId(GRID_BUTTON_ID);
            gridButton.setText("Grid");
            webView = new WebView(this);
            banner = new WelreNexBannerView(this);
            layout.addView(gridButton);
            layout.addView(webView);
            layout.addView(banner);
            setContentView(layout);
        }

        @Override
        public SoftNewsManager.Report getReport() {
            // The activity is its own report, so the report calls arrive at logEvent and
            // gridDownloadFailed below.
            return this;
        }

        @Override
        public void logEvent(String event, String... data) {
            // Arrays.toString prints the varargs, so two strings a and b print as [a, b], and no
            // data prints [].
            say("grid event", event + " " + Arrays.toString(data));
        }

        @Override
        public void gridDownloadFailed(boolean hadInternetConnection, StringBuilder errorResponse) {
            say("grid download failed", "internet " + hadInternetConnection + ", answer " + errorResponse);
        }

        @Override
        public void addEvent(BigQueryEvent event, boolean sendNow) {
            say("analytics event", event.gid + " " + event.action + " " + event.values);
        }

        /**
         * Left empty: addEvent prints each event and keeps nothing, so there is nothing to send.
         */
        @Override
        public void sendEvents(boolean flush, boolean flushAll) {
        }
    }

    static void say(String what, Object result) {
        // String concatenation turns a null result into the text null, so this never throws on
        // null.
        System.out.println(what + ": " + result);
    }

    static void idle() {
        // Runs the tasks already queued on Robolectric's main looper; without this, work posted to
        // the main thread, such as banner loads, would not yet have run when the test reads the
        // results.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Held in a field, so the test object keeps a reference to it for the whole run; playAds
     * registers it wrapped in a WeakImpressionListener.
     */
    private final OnAdImpressionListener impressionListener = () -> say("ad listener", "impression");

    @Test
    public void play() throws Exception {
        // A fresh temp folder each run is the server's file root, so files from an earlier run
        // cannot be served.
        File root = Files.createTempDirectory("standin").toFile();
        BackendStandIn server = new BackendStandIn(root);
        String base = server.getBaseUrl();
        // Copying must follow the server's creation, since text files get its base URL written
        // into them.
        copyData(Paths.get("example/data"), root.toPath(), base);
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // views before the play steps use them.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        playAds(activity);
        playPublisher(activity, base);
        playGrid(activity, server);

        say("stand-in log", "");
        for (String request : server.getLog()) {
            System.out.println("  " + request);
        }
        server.stop();
    }

    private void playAds(GameActivity activity) throws Exception {
        // Before init, get() returns the library's default instance, so this line shows what an
        // uninitialised library reports.
        PostitialAds ads = Postitial.get();
        say("ads before init", ads.getVersion() + ", device " + ads.getDeviceID() + ", loaded " + ads.isAdLoaded());
        // init replaces the shared instance and returns it; the returned one is used from here on,
        // and errors the library reports are only printed.
        ads = Postitial.init(activity, "example-app", "example-key", false, (t, appKey, appID) -> say("ad error", t));
        say("ads after init", ads.getVersion() + ", device " + ads.getDeviceID() + ", configured " + (ads.getConfiguration() != null));
        // Each listener prints its own kind, so the output shows which events fired and in what
        // order.
        ads.addOnAdRequestedListener(() -> say("ad listener", "requested"));
        ads.addOnAdRetrievedListener(() -> say("ad listener", "retrieved"));
        ads.addOnAdLoadedListener(() -> say("ad listener", "loaded"));
        ads.addOnAdSuitableListener(() -> say("ad listener", "suitable"));
        ads.addOnAdTimeoutListener(() -> say("ad listener", "timeout"));
        ads.addOnAppDoneListener(() -> say("ad listener", "app done"));
        ads.addOnAdImpressionListener(new WeakImpressionListener(impressionListener));
        say("ads", "onResumed");
        ads.onResumed(activity);
        say("ads", "onPaused");
        ads.onPaused(activity);
        say("ads", "manualLaunchAd");
        ads.manualLaunchAd(AdLaunchType.MANUAL);
        // The next label reads 60000 as milliseconds, 60 s; the manual launch right after is asked
        // inside that window.
        ads.disableFor(60000);
        say("ads", "manualLaunchAd while disabled for 60 s");
        ads.manualLaunchAd(AdLaunchType.MANUAL);
        final PostitialAds started = ads;
        // isAdLoaded is called from a separate thread; join waits for it, so its line prints
        // before the banner part starts.
        Thread worker = new Thread(() -> say("isAdLoaded off the main thread", started.isAdLoaded()));
        worker.start();
        worker.join();

        // Two loads in a row, each taking a new session number; the child count printed after idle
        // shows how many views the banner ends up holding.
        activity.banner.load(activity, "banner-1");
        activity.banner.load(activity, "banner-2");
        idle();
        say("banner views after two loads", activity.banner.getChildCount());
        // clear is also posted to the main thread, so the looper is idled again before the count
        // is read.
        activity.banner.clear();
        idle();
        say("banner views after clear", activity.banner.getChildCount());

        // The lock travels as a Serializable extra under the activity's key; the printed
        // orientation shows what its onCreate made of it.
        Intent intent = new Intent(activity, AdViewingActivityImpl.class)
                .putExtra(AdViewingActivityImpl.EXTRA_ORIENTATION_LOCK, OrientationLock.PORTRAIT);
        AdViewingActivityImpl backing = Robolectric.buildActivity(AdViewingActivityImpl.class, intent).setup().get();
        say("backing activity orientation", backing.getRequestedOrientation());
        // Advances the main looper's clock by 1000 ms, running any task due in that time,
        // including work the backing activity posted in onCreate.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Back runs the overlay's close step; isFinishing then shows whether the activity was
        // finished.
        backing.onBackPressed();
        say("backing activity finishing after back", backing.isFinishing());
    }

    private void playPublisher(GameActivity activity, String base) throws Exception {
        // commit() writes synchronously, so the server URL is stored under the backend URL key
        // before the next line builds the communication object.
        SharedPreferencesHelper.get(activity).edit().putString(SharedPreferencesHelper.KEY_BACKEND_URL, base).commit();
        PublisherBackendCommunication backend = new PublisherBackendCommunication(activity, "example-api-key", "example-adid", "ExampleGame/1.0", false);
        JSONObject config = backend.fetchConfig(Arrays.asList("com.example.racer"), 0, false, Boolean.TRUE, "trailer-test", Publisher.AppOffersType.ANY);
        say("fetchConfig", config);
        say("fetchServerRewards", backend.fetchServerRewards(false));
        // Takes clickUrl from the first advertiser of the fetched config; org.json throws a
        // JSONException if the array is missing or empty, or the field is absent.
        String clickUrl = config.getJSONArray("advertisers").getJSONObject(0).getString("clickUrl");
        say("resolveClickUrl", backend.resolveClickUrl(new URL(clickUrl), 1, false, null, null, null, null, true, false));

        // Queried fields are keyed by package name, then by field; only SESSIONS is set, and its
        // string is passed on as it stands.
        Map<QueryAdvertiserFields, String> fields = new HashMap<>();
        fields.put(QueryAdvertiserFields.SESSIONS, "1700000000,60;1700003600,120");
        HashMap<String, Map<QueryAdvertiserFields, String>> queried = new HashMap<>();
        queried.put("com.example.racer", fields);
        backend.sendQueriedAdvertisers(queried, 0, false);
        backend.sendConversionsInfo(Arrays.asList("com.example.racer"), "com.example.puzzle", false);
        // The metrics are set by hand and sent for one package through a singleton map.
        AppMetricsHelper.Result metrics = new AppMetricsHelper.Result();
        metrics.sessionCount = 3;
        metrics.sessionDuration = 420;
        metrics.daysAvailable = 7;
        backend.sendAppMetricsResults(Collections.singletonMap("com.example.puzzle", metrics), false);
        say("sent", "queried advertisers, conversions, app metrics");
        say("fetchSvcConfig", backend.fetchSvcConfig(false, 0, "{\"lastOpened\":1700000000}"));
        // The fetched bytes are decoded as UTF-8 and trimmed, so a trailing newline in the file
        // does not print.
        say("fetchAppMetricsList", new String(backend.fetchAppMetricsList(base + "/appmetrics/list"), StandardCharsets.UTF_8).trim());
    }

    private void playGrid(GameActivity activity, BackendStandIn server) throws Exception {
        // Points the grid library at the same server, by base URL and by port.
        FunNetworks.setGridServer(server.getBaseUrl(), server.getPort());
        // Set statically, before the manager is built; the activity prints each event it receives.
        GridManager.setBigQueryTracker(activity);
        GridManager grid = new GridManager(activity, GRID_BUTTON_ID, new GridSoftViewHelper(activity.webView));
        // A count of one: whichever comes first of the error callback and the video gallery
        // callback ends the wait.
        CountDownLatch gridDone = new CountDownLatch(1);
        grid.setOnGridReadyCallback(() -> say("grid callback", "grid ready"));
        grid.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void loadingStarted() {
                say("grid callback", "loading started");
            }

            @Override
            public void onGridDownloaded(boolean firstLaunch, boolean forceShow) {
                say("grid callback", "downloaded, first launch " + firstLaunch + ", force show " + forceShow);
            }
        });
        grid.setOnGridErrorCallback(message -> {
            say("grid callback", "error " + message);
            gridDone.countDown();
        });
        grid.setOnVideoGalleryReadyCallback(() -> {
            say("grid callback", "video gallery ready");
            gridDone.countDown();
        });
        grid.setAdProvidersCallback((priority, full) -> say("ad providers", priority + ", full page " + full));
        grid.setVideoAdProvidersCallback((priority, useDefault) -> say("video ad providers", priority + ", default " + useDefault));
        // gridCheck(true) starts the check; its callbacks arrive through the main looper, which
        // the loop below drains.
        grid.gridCheck(true);
        // Waits at most 30 s of wall time: each pass idles the main looper and sleeps 50 ms, and
        // the loop ends once the latch reaches zero. If neither callback fires, the test still
        // goes on after the timeout and prints whatever was stored.
        for (long end = System.currentTimeMillis() + 30000; gridDone.getCount() > 0 && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }

        say("update url", GridManager.getUpdateUrl(activity, false));
        say("update title, action, icon", GridManager.getUpdateTitle(activity) + ", " + GridManager.getUpdateAction(activity)
                + ", " + GridManager.getUpdateIcon(activity));
        // The Robolectric shadow reports the last URL the web view was asked to load, or null if
        // none.
        say("grid page", GridManager.getGridHtmlUrl(activity) + " (web view shows " + shadowOf(activity.webView).getLastLoadedUrl() + ")");
        say("shop page", GridManager.getShopHtmlUrl(activity));
        say("promo text", GridManager.getPromoSharingText(activity, "default", "default", "Puzzle"));
        say("grid integrity ok", grid.isGridIntegrityOK());
        say("gts", GridManager.getGts(activity));
        // Android's View.VISIBLE is 0, INVISIBLE 4 and GONE 8.
        say("grid button visibility (0 visible)", activity.findViewById(GRID_BUTTON_ID).getVisibility());

        CountDownLatch adList = new CountDownLatch(1);
        // countDown is the completion callback; await gives up after 30 s, and the test does not
        // check whether it timed out.
        GridManager.periodicAdListDownloadMaybe(adList::countDown, activity, true);
        adList.await(30, TimeUnit.SECONDS);
        say("periodic ad list", Util.readData(activity, "periodicAdResponse"));

        say("stored grid values", "");
        SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
        // TreeMap sorts the stored entries by key, so the listing comes out in the same order each
        // run.
        for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }
    }

    /** Copies the data files into the stand-in's folder, with "{base}" in text files made its URL. */
    private static void copyData(Path from, Path to, String base) throws Exception {
        // try-with-resources closes the walk's stream, which releases its open directories.
        try (Stream<Path> files = Files.walk(from)) {
            // The cast turns the stream's iterator into an Iterable, so a plain for loop can call
            // methods that throw checked exceptions.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Relativize against the source, then resolve against the target:
                // example/data/a/b.json becomes a/b.json under the root.
                Path target = to.resolve(from.relativize(file).toString());
                Files.createDirectories(target.getParent());
                byte[] data = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                // Only .png and .zip files are copied byte for byte; any other file is decoded as
                // UTF-8 and re-encoded, which binary content would not survive.
                if (!name.endsWith(".png") && !name.endsWith(".zip")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                }
                Files.write(target, data);
            }
        }
    }
}
