package com.ixtenix.funnetworks.grid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
    static final int BUTTON = 42;
    static final String GRID = "rest/talkingFriends/v3";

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
        FunNetworks.setGridServer(server.getBaseUrl(), apps2.getPort());
        FunNetworks.setUDID(null);
        Util.clearCachedDIDs();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        webView = new WebView(activity);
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
        GridManager.setBigQueryTracker(null);
    }

    void put(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').replace("BASE", server.getBaseUrl()).getBytes(StandardCharsets.UTF_8));
    }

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
        return activity.getSharedPreferences(GridManager.PREFS, 0);
    }

    @Test
    public void gridCheckDownloadsStoresAndCallsBack() throws Exception {
        final List<String> bq = new ArrayList<String>();
        GridManager.setBigQueryTracker(new BigQueryTracker() {
            public void addEvent(BigQueryEvent event, boolean sendNow) {
                bq.add(event.action + " " + event.values.get("res"));
            }

            public void a(boolean flush, boolean flushAll) {
            }
        });
        prefs().edit().putString("renrenPageId", "old").putString("subscribed", "x").putString("nextGridTs", "99999999999999")
                .putString("experimentId", "e0").putString("sampled", "s").commit();
        put(mainRoot, GRID, "{'gts':7,'promoVideoText':'pv','subscriptionEmail':'m','gridHtmlUrl':'BASE/top',"
                + "'nextGridTs':'" + (System.currentTimeMillis() + 1800000) + "','updateUrl':'BASE/upd','updateTitle':'T',"
                + "'updateAction':'A','updateIcon':'I','buttonShopUrl':'BASE/shop','ga':{'experimentId':'e1'},'ad':{'o7Interstitials':['x']},"
                + "'news':{'timestamp':5},'grid':{'fullScreenNewsHtmlUrl':'BASE/grid.html','buttons':['BASE/img/b60.png'],'timestamp':9},"
                + "'adProviderPriority':['a'],'videoAdProviders':['v'],'storeInventory':{'dlBaseUrl':'d','addOnNumberLimit':3,'addOns':[1]},"
                + "'ext':{'maxRewardedAds':'4'},'wheelRewardNormal':'1','wheelRewardPush':'2','videoLists':[{'id':1}],"
                + "'videoGalleryHtmlUrl':'BASE/vg.zip','firstInstall':true}");
        put(mainRoot, "img/b120.png", "png");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mainRoot, "vg.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>".getBytes());
        }

        check(true);

        String request = server.getLog().get(0);
        assertTrue(request, request.startsWith("POST /rest/talkingFriends/v3/?appId=" + activity.getPackageName() + "&udid=" + Util.i(activity)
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
        assertEquals("2", activity.getSharedPreferences(GridManager.PREFS_WHEEL, 0).getString("wheelRewardPush", null));
        assertEquals("[1]", Util.b(activity, GridManager.JSON_ADDON_LIST));
        assertEquals(Util.b("[1]" + Util.a(activity, false)), Util.b(activity, GridManager.JSON_ADDON_LIST + "H"));
        assertTrue(Util.b(activity, GridManager.FILE_JSON_RESPONSE).contains("\"gts\":7"));
        assertNotNull(Util.b(activity, new URL(server.getBaseUrl() + "/img/b120.png")));
        assertTrue(new File(activity.getFilesDir(), "videoGallery/index.html").isFile());

        assertEquals(Arrays.asList("ads null false", "started", "ads [\"a\"] true", "video [\"v\"] true", "ready",
                "downloaded true true", "gallery"), calls);
        assertEquals(server.getBaseUrl() + "/grid.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(BUTTON).getVisibility());
        assertTrue(activity.events.containsAll(Arrays.asList("fetch-new-grid-start", "got-grid", "fetch-new-grid-loop-end")));
        assertEquals(Arrays.asList("data-download-start null", "data-download-ok null"), bq);

        // the update dialog: the privacy case first, then the stored update, consumed once used
        assertEquals(GridManager.PRIVACY_URL, gm.getUpdateUrl(true));
        assertEquals(server.getBaseUrl() + "/upd", gm.getUpdateUrl(false));
        assertEquals("T", GridManager.getUpdateTitle(activity));
        assertEquals("A", GridManager.getUpdateAction(activity));
        assertEquals("I", GridManager.getUpdateIcon(activity));
        assertEquals(server.getBaseUrl() + "/shop", GridManager.getShopHtmlUrl(activity));
        gm.getUpdateUrl(true);
        assertNull(gm.getUpdateUrl(false));
    }
}
