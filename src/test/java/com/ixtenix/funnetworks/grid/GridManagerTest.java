/*
 * Robolectric tests for the grid manager, which fetches a JSON grid, saves its fields to shared
 * preferences and files, and reports back through callbacks. Two local HTTP servers serve files
 * from separate temporary folders: the main one, and an alternate whose port is set as the apps2
 * port. Each test writes server files and runs gridCheck, then uses await to wait for the fetch
 * pool and the main looper. It then checks the requests, the stored values, the order of callbacks
 * and the button's visibility. Other tests cover the integrity hashes, the sharing-text lookup,
 * the startup rule and the periodic ad-list download.
 */
package com.ixtenix.funnetworks.grid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class GridManagerTest {
    /**
     * View id of the grid button. TestActivity sets it, and GridManager is given it.
     */
    static final int BUTTON = 42;
    /**
     * Path of the grid request on both servers.
     */
    static final String GRID = "rest/talkingFriends/v3";

    /**
     * Acts as both the news reporting client and its own report, logging event names and download
     * failures to a list that is synchronized so any thread can write to it.
     */
    public static class TestActivity extends Activity implements SoftNewsManager.NewsReportingClient, SoftNewsManager.Report {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            View button = new View(this);
            button.setId(BUTTON);
            setContentView(button);
        }

        public SoftNewsManager.Report getReport() {
            return this;
        }

        public void logEvent(String event, String... data) {
            events.add(event);
        }

        public void gridDownloadFailed(boolean hadInternetConnection, StringBuilder errorResponse) {
            // The error body is appended to the word, for example "failed busy".
            events.add("failed " + errorResponse);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File mainRoot, altRoot;
    BackendStandIn server, apps2;
    TestActivity activity;
    WebView webView;
    GridManager gm;
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        mainRoot = tmp.newFolder("main");
        altRoot = tmp.newFolder("alt");
        server = new BackendStandIn(mainRoot);
        apps2 = new BackendStandIn(altRoot);
        // Both the FunNetworks UDID and Util's cached one are cleared, so each test starts without
        // a UDID in memory.
        FunNetworks.setGridServer(server.getBaseUrl(), apps2.getPort());
        FunNetworks.setUDID(null);
        Util.clearCachedDIDs();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        webView = new WebView(activity);
        // Every callback appends a word to calls, so tests can compare the whole order, for
        // example "ads null false" before "started".
        gm = new GridManager(activity, BUTTON, new GridSoftViewHelper(webView));
        gm.setOnGridReadyCallback(() -> calls.add("ready"));
        gm.setOnGridErrorCallback(message -> calls.add("error " + message));
        gm.setOnVideoGalleryReadyCallback(() -> calls.add("gallery"));
        gm.setAdProvidersCallback((priority, full) -> calls.add("ads " + priority + " " + full));
        gm.setVideoAdProvidersCallback((priority, def) -> calls.add("video " + priority + " " + def));
        gm.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            public void loadingStarted() {
                calls.add("started");
            }

            public void onGridDownloaded(boolean firstLaunch, boolean forceShow) {
                calls.add("downloaded " + firstLaunch + " " + forceShow);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        apps2.stop();
        // Clears the static tracker so that later tests do not see the one set by the first test.
        GridManager.setBigQueryTracker(null);
    }

    /**
     * Turns single quotes into double quotes and BASE into the main server URL, so JSON can be
     * written inline.
     */
    void put(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').replace("BASE", server.getBaseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Finds a private pool by field name (owner is null for a static one), waits up to 60 s for an
     * empty task, and then idles the main looper, so that work queued before the task, and the
     * callbacks it posts, can finish.
     */
    void await(String pool, Object owner) throws Exception {
        Field field = GridManager.class.getDeclaredField(pool);
        field.setAccessible(true);
        ((ExecutorService) field.get(owner)).submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    void check(boolean force) throws Exception {
        gm.gridCheck(force);
        await("gridFetchPool", gm);
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void gridCheckDownloadsStoresAndCallsBack() throws Exception {
        final List<String> bq = new ArrayList<String>();
        GridManager.setBigQueryTracker(new BigQueryTracker() {
            public void addEvent(BigQueryEvent event, boolean sendNow) {
                bq.add(event.action + " " + event.values.get("res"));
            }

            public void sendEvents(boolean flush, boolean flushAll) {
            }
        });
        // The test expects renrenPageId to survive, subscribed, nextGridTs and sampled to be
        // removed, and e0 to move to oldExperimentId.
        prefs().edit().putString("renrenPageId", "old").putString("subscribed", "x").putString("nextGridTs", "99999999999999")
                .putString("experimentId", "e0").putString("sampled", "s").commit();
        // The response's nextGridTs is 1800000 ms, or 30 minutes, ahead.
        put(mainRoot, GRID, "{'gts':7,'promoVideoText':'pv','subscriptionEmail':'m','gridHtmlUrl':'BASE/top',"
                + "'nextGridTs':'" + (System.currentTimeMillis() + 1800000) + "','updateUrl':'BASE/upd','updateTitle':'T',"
                + "'updateAction':'A','updateIcon':'I','buttonShopUrl':'BASE/shop','ga':{'experimentId':'e1'},'ad':{'o7Interstitials':['x']},"
                + "'news':{'timestamp':5},'grid':{'fullScreenNewsHtmlUrl':'BASE/grid.html','buttons':['BASE/img/b60.png'],'timestamp':9},"
                + "'adProviderPriority':['a'],'videoAdProviders':['v'],'storeInventory':{'dlBaseUrl':'d','addOnNumberLimit':3,'addOns':[1]},"
                + "'ext':{'maxRewardedAds':'4'},'wheelRewardNormal':'1','wheelRewardPush':'2','videoLists':[{'id':1}],"
                + "'videoGalleryHtmlUrl':'BASE/vg.zip','firstInstall':true}");
        // The grid lists b60.png, but only b120.png is served, and the check below expects b120 to
        // be cached.
        put(mainRoot, "img/b120.png", "png");
        // A gallery zip holding only index.html, which should be unpacked into files/videoGallery.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mainRoot, "vg.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>".getBytes());
        }

        check(true);

        // A first forced launch sends lastGridDownload=0, timestamp=0 and forceShow=true, with a
        // body that starts with the installed apps and also holds the available memory.
        String request = server.getLog().get(0);
        assertTrue(request, request.startsWith("POST /rest/talkingFriends/v3/?appId=" + activity.getPackageName() + "&udid=" + Util.getUDID(activity)
                + "&lastGridDownload=0&timestamp=0&forceShow=true {\"iAs\":["));
        assertTrue(request.contains("\"aMR\":"));
        SharedPreferences p = prefs();
        assertEquals("pv", p.getString("promoVideoText", null));
        assertEquals("old", p.getString("renrenPageId", null));
        assertFalse(p.contains("subscribed") || p.contains("nextGridTs") || p.contains("sampled"));
        assertEquals("m", p.getString("subscriptionEmail", null));
        assertEquals("e1", p.getString("experimentId", null));
        assertEquals("e0", p.getString("oldExperimentId", null));
        assertEquals("[\"x\"]", p.getString("o7Interstitials", null));
        assertEquals(5, p.getLong("timestamp", 0));
        assertEquals(9, p.getLong("gridTs", 0));
        assertEquals(3, p.getInt(GridManager.JSON_ADDON_LIMIT, 0));
        assertEquals("4", p.getString("maxRewardedAds", null));
        assertEquals("disabled", p.getString(GridManager.SEND_ERROR_REPORT, null));
        assertEquals(Long.valueOf(7), GridManager.getGts(activity));
        assertEquals("2", activity.getSharedPreferences(GridManager.PREFS_WHEEL, Context.MODE_PRIVATE).getString("wheelRewardPush", null));
        assertEquals("[1]", Util.readData(activity, GridManager.JSON_ADDON_LIST));
        // The add-on list file has a companion "H" file holding the SHA-1 of the list text
        // followed by the salt.
        assertEquals(Util.encodeToSha1("[1]" + Util.getHashSalt(activity, false)), Util.readData(activity, GridManager.JSON_ADDON_LIST + "H"));
        assertTrue(Util.readData(activity, GridManager.FILE_JSON_RESPONSE).contains("\"gts\":7"));
        assertNotNull(Util.getCachedFile(activity, new URL(server.getBaseUrl() + "/img/b120.png")));
        assertTrue(new File(activity.getFilesDir(), "videoGallery/index.html").isFile());

        // The ads callback fires first with null and false, before loading starts, and again with
        // the new priority and true. Video, ready and downloaded (first launch, forced) follow,
        // and gallery comes last, after the zip.
        assertEquals(Arrays.asList("ads null false", "started", "ads [\"a\"] true", "video [\"v\"] true", "ready",
                "downloaded true true", "gallery"), calls);
        // The web view loads the grid's fullScreenNewsHtmlUrl.
        assertEquals(server.getBaseUrl() + "/grid.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(BUTTON).getVisibility());
        assertTrue(activity.events.containsAll(Arrays.asList("fetch-new-grid-start", "got-grid", "fetch-new-grid-loop-end")));
        // The tracker gets a start event and an ok event, both with a null res.
        assertEquals(Arrays.asList("data-download-start null", "data-download-ok null"), bq);

        // the update dialog: the privacy case first, then the stored update, consumed once used
        assertEquals(activity.getString(R.string.app_update_dialog_title_privacy), GridManager.getUpdateTitle(activity));
        assertNull(GridManager.getUpdateAction(activity));
        assertEquals("icon", GridManager.getUpdateIcon(activity));
        assertEquals(GridManager.PRIVACY_URL, gm.getUpdateUrl(true));
        assertEquals(server.getBaseUrl() + "/upd", gm.getUpdateUrl(false));
        assertEquals("T", GridManager.getUpdateTitle(activity));
        assertEquals("A", GridManager.getUpdateAction(activity));
        assertEquals("I", GridManager.getUpdateIcon(activity));
        assertEquals(server.getBaseUrl() + "/shop", GridManager.getShopHtmlUrl(activity));
        gm.getUpdateUrl(true);
        assertNull(gm.getUpdateUrl(false));
    }

    @Test
    public void failingRegularServerFallsBackToApps2UntilVersionSaysV1() throws Exception {
        // The main server answers 500 and the alternate serves the grid, so apps2 use is turned
        // on. pnp is stored after addPotentialPort, and promoVideoUrl is stored with the apps2
        // port.
        put(mainRoot, GRID + ".status", "500");
        put(altRoot, GRID, "{'pnp':'BASE/p','promoVideoUrl':'BASE/v'}");
        check(true);
        assertTrue(FunNetworks.getUseApps2(activity));
        assertEquals(FunNetworks.addPotentialPort(server.getBaseUrl() + "/p", true), prefs().getString("pnp", null));
        assertTrue(prefs().getString("promoVideoUrl", "").contains(":" + apps2.getPort() + "/v"));
        assertTrue(activity.events.containsAll(Arrays.asList("fetch-new-grid-regular-failed", "fetch-new-grid-alternate")));

        // Once the main server serves the version "v1", the next check goes straight to apps2 and
        // then a GET of the version turns apps2 off. The loop polls for up to 100 × 100 ms because
        // the await does not cover that switch.
        put(mainRoot, "rest/talkingFriends/version", "v1");
        check(true); // straight to apps2, then the version answer turns it off
        for (int i = 0; i < 100 && FunNetworks.getUseApps2(activity); i++) Thread.sleep(100);
        assertFalse(FunNetworks.getUseApps2(activity));
        assertEquals(2, apps2.getLog().size());
        assertEquals("GET /rest/talkingFriends/version/", server.getLog().get(1));
    }

    @Test
    public void noResponseReportsErrorAndTriesOneMorePass() throws Exception {
        // With 503 and body "busy", each pass asks both servers once. The alternate has no file
        // and gives 404, and each pass reports "failed busy" and an error; two passes run. ready
        // still fires once, gallery never fires, apps2 stays off and the button is hidden.
        put(mainRoot, GRID + ".status", "503");
        put(mainRoot, GRID, "busy");
        check(true);
        assertEquals(2, server.getLog().size());
        assertEquals(2, apps2.getLog().size());
        assertEquals(2, activity.events.stream().filter(e -> e.equals("failed busy")).count());
        assertEquals(2, calls.stream().filter(c -> c.startsWith("error Grid could not be downloaded from GAE: HTTP 404")).count());
        assertEquals(1, Collections.frequency(calls, "ready"));
        assertFalse(calls.contains("gallery"));
        assertFalse(FunNetworks.getUseApps2(activity));
        assertEquals(View.GONE, activity.findViewById(BUTTON).getVisibility());
    }

    @Test
    public void generatedUdidMakesNewUdidAndSecondPass() throws Exception {
        // A generatedUdid in the response makes a new UDID and a second request that uses it. The
        // flag itself is saved in preferences.
        put(mainRoot, GRID, "{'generatedUdid':'1'}");
        String first = Util.getUDID(activity);
        check(true);
        List<String> log = server.getLog();
        assertEquals(2, log.size());
        assertTrue(log.get(0).contains("udid=" + first + "&"));
        assertFalse(log.get(1).contains(first));
        assertNotEquals(first, Util.getUDID(activity));
        assertEquals("1", prefs().getString("generatedUdid", null));
    }

    @Test
    public void gridSetupDownloadsOnlyWhenDue() throws Exception {
        put(mainRoot, GRID, "{}");
        check(false); // never downloaded
        assertEquals(1, server.getLog().size());
        // With a stored buttons entry and a fresh download, check(false) sends no request but
        // shows the button.
        prefs().edit().putString("buttons", "[]").commit();
        check(false); // downloaded just now: only the button
        assertEquals(1, server.getLog().size());
        assertEquals(View.VISIBLE, activity.findViewById(BUTTON).getVisibility());
        check(true); // forced
        assertEquals(2, server.getLog().size());
        // Sets lastGridDownload to 1 ms past the check interval.
        prefs().edit().putLong("lastGridDownload", System.currentTimeMillis() - GridManager.GRID_CHECK_INTERVAL_MILLIS - 1).commit();
        check(false); // interval passed
        assertEquals(3, server.getLog().size());
        prefs().edit().putString("nextGridTs", "" + (System.currentTimeMillis() - 1)).commit();
        check(false); // nextGridTs has come
        assertEquals(4, server.getLog().size());
    }

    @Test
    public void integrityCheck() throws Exception {
        // Integrity compares the add-on list file with its hash file and iapuPacks with
        // iapuPacksH. Changing either value, or removing the hash, fails the check.
        put(mainRoot, GRID, "{'iapuPacks':[1],'storeInventory':{'dlBaseUrl':'d','addOnNumberLimit':1,'addOns':[2]}}");
        check(true);
        assertTrue(gm.isGridIntegrityOK());
        Util.storeData(activity, GridManager.JSON_ADDON_LIST, "[3]");
        assertFalse(gm.isGridIntegrityOK());
        Util.storeData(activity, GridManager.JSON_ADDON_LIST, "[2]");
        prefs().edit().putString("iapuPacks", "[9]").commit();
        assertFalse(gm.isGridIntegrityOK());
        prefs().edit().putString("iapuPacks", "[1]").remove("iapuPacksH").commit();
        assertFalse(gm.isGridIntegrityOK());
    }

    @Test
    public void promoTextAndStartupRules() throws Exception {
        // Before any sharing text is stored, the result is a single space.
        assertEquals(" ", GridManager.getPromoSharingText(activity, "fb", "a"));
        prefs().edit().putString(GridManager.SHARING_PROMO_TEXT, ("[{'name':'fb','list':[{'id':'a','text':'Play %s with %s'},"
                + "{'id':'default','text':'D'}]},{'name':'g','list':[]},{'name':'default','list':[{'id':'b','text':'B'}]}]")
                .replace('\'', '"')).commit();
        // The lookup goes by network, then by id. A missing id falls back to the network's
        // "default" entry, a missing or empty network to the "default" network, and a failed
        // lookup gives " ". Two arguments fill both %s, one argument gives " ", and none returns
        // the raw text.
        assertEquals("Play x with y", GridManager.getPromoSharingText(activity, "fb", "a", "x", "y"));
        assertEquals(" ", GridManager.getPromoSharingText(activity, "fb", "a", "x"));
        assertEquals("Play %s with %s", GridManager.getPromoSharingText(activity, "fb", "a"));
        assertEquals("D", GridManager.getPromoSharingText(activity, "fb", "zz"));
        assertEquals("B", GridManager.getPromoSharingText(activity, "g", "b"));
        assertEquals("B", GridManager.getPromoSharingText(activity, "tw", "b"));
        assertEquals(" ", GridManager.getPromoSharingText(activity, "tw", "c"));

        // Only the first call here returns true. The later calls, with either flag, return false.
        assertTrue(GridManager.showFreeGridAtStartup(activity, false));
        assertFalse(GridManager.showFreeGridAtStartup(activity, true));
        assertFalse(GridManager.showFreeGridAtStartup(activity, false));
    }

    @Test
    public void periodicAdListDownload() throws Exception {
        final List<String> runs = new ArrayList<String>();
        Runnable after = () -> runs.add("run");
        put(mainRoot, "rest/ads/providers/v2", "{'adProviderPriority':['a']}");
        // Without force, nothing is fetched in three cases: no stored response, an ad object with
        // no refresh minutes, and a 30-minute refresh that is not yet due.
        GridManager.periodicAdListDownloadMaybe(after, activity); // no stored response
        Util.storeData(activity, GridManager.FILE_JSON_RESPONSE, "{\"ad\":{}}");
        GridManager.periodicAdListDownloadMaybe(after, activity); // disabled
        Util.storeData(activity, GridManager.FILE_JSON_RESPONSE, "{\"ad\":{\"adProvidersRefreshInMinutes\":30}}");
        GridManager.periodicAdListDownloadMaybe(after, activity); // not due
        await("periodicAdListFetchPool", null);
        assertTrue(server.getLog().isEmpty());
        GridManager.periodicAdListDownloadMaybe(after, activity, true);
        await("periodicAdListFetchPool", null);
        // Only the forced call ran after. It fetched the providers list and stored the body under
        // periodicAdResponse.
        assertEquals(1, runs.size());
        assertTrue(server.getLog().get(0).startsWith("GET /rest/ads/providers/v2/?appId="));
        assertTrue(Util.readData(activity, "periodicAdResponse").contains("adProviderPriority"));
    }
}
