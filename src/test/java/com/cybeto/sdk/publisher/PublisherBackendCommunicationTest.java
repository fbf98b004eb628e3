/*
 * Robolectric tests that run the publisher backend client against a local HTTP server that serves
 * files from a temporary folder. As used here, a file's content is the response body, a sibling
 * ".status" file sets the status code or a "302 target" redirect, and the log records each request
 * as its method, path with query, and body. Each test checks the query parameters the client adds,
 * the JSON bodies, how redirects are resolved, the signed delete request, and the switch to a
 * fallback URL when HTTPS fails.
 */
package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cybeto.sdk.common.util.SharedPreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class PublisherBackendCommunicationTest {
    /**
     * Gives each test an empty folder for the files the server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private BackendStandIn standIn;
    private String base;
    private PublisherBackendCommunication backend;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        standIn = new BackendStandIn(folder.getRoot());
        base = standIn.getBaseUrl();
        setBackendUrl(base);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Writes the URL to preferences first and then builds a new client, so each client uses the
     * URL set just before it.
     */
    private void setBackendUrl(String url) {
        SharedPreferencesHelper.get(context).edit().putString(SharedPreferencesHelper.KEY_BACKEND_URL, url).commit();
        backend = new PublisherBackendCommunication(context, "key", "ad-1", "agent", false);
    }

    /**
     * Writes a response file under the served root, creating any parent folders.
     */
    private void put(String path, String content) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The most recent request line in the server log.
     */
    private String lastRequest() {
        List<String> log = standIn.getLog();
        return log.get(log.size() - 1);
    }

    /**
     * Binds a free port and closes it at once, so connections to that port are expected to fail.
     */
    private static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void fetchConfigSendsParamsAndMarksTheAnswer() throws Exception {
        put("rest/publisher/v3/devices", "{\"offers\":[]}");
        put("rest/publisher/v3/devices.status", "500");
        // A 500 still gives an object, but without the library-version field. The query shows how
        // the arguments map: 42 becomes lastResponseTs, true gives transitionToAdid=true and ag=1,
        // "x y" is form-encoded as eti=x+y, ANY gives an empty ot, and the list is sent as a JSON
        // array body.
        JSONObject failed = backend.fetchConfig(Arrays.asList("a", "b"), 42, false, true, "x y", Publisher.AppOffersType.ANY);
        assertFalse(failed.has("bee7LibVersion"));
        assertEquals("POST /rest/publisher/v3/devices/?adid=ad-1&optOut=false&transitionToAdid=true&lastResponseTs=42&ag=1&vcd=false&eti=x+y&ot= [\"a\",\"b\"]", lastRequest());

        new File(folder.getRoot(), "rest/publisher/v3/devices.status").delete();
        // A successful answer gets the library-version field "2.9.2" added beside the server's
        // fields. A null flag still sends transitionToAdid=true, with ag=0.
        JSONObject config = backend.fetchConfig(null, 42, false, null, null, null);
        assertEquals("2.9.2", config.getString("bee7LibVersion"));
        assertTrue(config.has("offers"));
        assertTrue(lastRequest().contains("transitionToAdid=true&lastResponseTs=42&ag=0&vcd=false"));

        // With false, transitionToAdid is left out and ag is 2, so ag encodes null as 0, true as 1
        // and false as 2.
        backend.fetchConfig(null, 42, false, false, null, null);
        assertEquals("POST /rest/publisher/v3/devices/?adid=ad-1&optOut=false&lastResponseTs=42&ag=2&vcd=false", lastRequest());

        put("rest/publisher/v3/devices", "");
        // An empty body gives null.
        assertNull(backend.fetchConfig(null, 42, false, null, null, null));
    }

    @Test
    public void resolveClickUrlFollowsRedirects() throws Exception {
        // /click redirects to /next, which redirects to a market: link. resolveClickUrl returns
        // that final target, and the first request carries cor=3 and cvo=true from its arguments.
        put("click.status", "302 /next");
        put("next.status", "302 market://details?id=app");
        assertEquals("market://details?id=app", backend.resolveClickUrl(new URL(base + "/click"), 3, false, true, null, null, null, true, false));
        assertEquals("GET /click?adid=ad-1&optOut=false&cor=3&cvo=true", standIn.getLog().get(0));
        // With both flags false, resolveDeepLink stops at the last http URL and does not follow
        // the market: redirect.
        assertEquals(base + "/next", backend.resolveDeepLink(base + "/click", false, false));

        put("next.status", "302 https://play.google.com/store/apps/details?id=app");
        // With the last flag true, it follows the redirect to the store's https URL.
        assertEquals("https://play.google.com/store/apps/details?id=app", backend.resolveDeepLink(base + "/click", false, true));

        put("next.status", "302 /app.apk");
        put("app.apk", "apk");
        // With both flags true, it follows the redirect to the served apk and returns that URL.
        assertEquals(base + "/app.apk", backend.resolveDeepLink(base + "/click", true, true));
    }

    @Test
    public void resolveClickUrlErrors() throws Exception {
        // A missing path ends as AppOfferStartException carrying the 404 status.
        AppOfferStartException missing = assertThrows(AppOfferStartException.class,
                () -> backend.resolveClickUrl(new URL(base + "/missing"), 0, false, null, null, null, null, true, false));
        assertEquals(404, missing.statusCode);

        // A redirect target that contains STOP_REDIRECTING_MAGIC ends the chain with status 500.
        put("click.status", "302 /next?" + PublisherBackendCommunication.STOP_REDIRECTING_MAGIC);
        AppOfferStartException stopped = assertThrows(AppOfferStartException.class,
                () -> backend.resolveClickUrl(new URL(base + "/click"), 0, false, null, null, null, null, true, false));
        assertEquals(500, stopped.statusCode);
    }

    @Test
    public void resolveClickUrlSwapsProdAndFallbackPrefixes() throws Exception {
        // With the fallback flag on, an api URL is rewritten to the api-proxy prefix. With it off,
        // an api-proxy URL goes back to api. The parameters are appended after any existing query,
        // and the local server gets no request.
        SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
        assertEquals("https://api-proxy.publisher-backend.example/c?x=1&adid=ad-1&optOut=false&cor=1",
                backend.resolveClickUrl(new URL("https://api.publisher-backend.example/c?x=1"), 1, false, null, null, null, null, true, true));
        SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
        assertEquals("https://api.publisher-backend.example/c?adid=ad-1&optOut=false&cor=1",
                backend.resolveClickUrl(new URL("https://api-proxy.publisher-backend.example/c"), 1, false, null, null, null, null, true, true));
        assertTrue(standIn.getLog().isEmpty());
    }

    @Test
    public void fetchServerRewards() throws Exception {
        // Rewards become a map from advertiserId to reward. An empty body gives an empty map, and
        // a 403 gives null.
        put("rest/publisher/v1/rewards", "{\"advertiserRewards\":[{\"advertiserId\":\"a\",\"reward\":5},{\"advertiserId\":\"b\",\"reward\":7}]}");
        Map<String, Integer> expected = new HashMap<>();
        expected.put("a", 5);
        expected.put("b", 7);
        assertEquals(expected, backend.fetchServerRewards(false));
        put("rest/publisher/v1/rewards", "");
        assertEquals(Collections.emptyMap(), backend.fetchServerRewards(false));

        put("rest/publisher/v1/rewards.status", "403");
        assertNull(backend.fetchServerRewards(false));
    }

    @Test
    public void sendsReportsAsJson() throws Exception {
        // The session text "100,20;200,30" is sent as a list of objects: pairs are split at ';'
        // and fields at ','. lastResponseTs carries 9.
        HashMap<String, Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String>> advertisers = new HashMap<>();
        advertisers.put("app", Collections.singletonMap(PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields.SESSIONS, "100,20;200,30"));
        backend.sendQueriedAdvertisers(advertisers, 9, false);
        assertEquals("POST /rest/publisher/v1/advertisersQueryResults/?adid=ad-1&optOut=false&lastResponseTs=9 "
                + "{\"app\":{\"sessions\":[{\"startTime\":100,\"durationSecs\":20},{\"startTime\":200,\"durationSecs\":30}]}}", lastRequest());

        // The installed list and the single started name are sent as arrays. An empty list with a
        // null name sends nothing, so the log stays at two requests.
        backend.sendConversionsInfo(Collections.singletonList("a"), "b", false);
        assertEquals("POST /rest/publisher/v1/installs/?adid=ad-1&optOut=false {\"installed\":[\"a\"],\"started\":[\"b\"]}", lastRequest());
        backend.sendConversionsInfo(Collections.<String>emptyList(), null, false);
        assertEquals(2, standIn.getLog().size());

        // The result fields are sent under deviceAppMetrics, keyed by app name.
        AppMetricsHelper.Result result = new AppMetricsHelper.Result();
        result.sessionCount = 2;
        result.sessionDuration = 60;
        result.daysAvailable = 3;
        backend.sendAppMetricsResults(Collections.singletonMap("app", result), false);
        assertEquals("POST /rest/publisher/v1/appMetrics/?adid=ad-1&optOut=false "
                + "{\"deviceAppMetrics\":{\"app\":{\"sessionCount\":2,\"sessionDuration\":60,\"daysAvailable\":3}}}", lastRequest());
    }

    @Test
    public void fetchSvcConfigSendsReengageData() throws Exception {
        // The reengage text is embedded as parsed JSON, not as a quoted string.
        put("rest/publisher/v3/svc", "{\"svc\":1}");
        assertEquals(1, backend.fetchSvcConfig(false, 5, "{\"a\":1}").getInt("svc"));
        assertEquals("POST /rest/publisher/v3/svc/?adid=ad-1&optOut=false&lastResponseTs=5 {\"reengage\":{\"a\":1}}", lastRequest());
    }

    @Test
    public void fetchAppMetricsList() throws Exception {
        put("list", "abc");
        // Returns the raw body bytes, and null when the connection fails.
        assertEquals("abc", new String(backend.fetchAppMetricsList(base + "/list"), StandardCharsets.UTF_8));
        assertNull(backend.fetchAppMetricsList("http://127.0.0.1:" + deadPort() + "/list"));
    }

    @Test
    public void clearDeviceStateSignsTheRequest() throws Exception {
        // The state path contains the advertising id, and an empty file makes the delete succeed.
        String state = "admin/rest/vendor/v1/vendors/v1/devices/ad-1/state";
        put(state, "");
        backend.clearDeviceState("secret", "v1", false);
        String request = lastRequest();
        assertTrue(request, request.startsWith("DELETE /" + state + "?s="));
        // s is a 40-digit lower-case hex SHA-1 of the first argument, then ts, then "v1", then the
        // advertising id. The test recomputes it from the ts taken from the query.
        String ts = request.substring(request.indexOf("&ts=") + 4);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("secret" + ts + "v1ad-1").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%040x", new BigInteger(1, digest)), request.substring(request.indexOf("?s=") + 3, request.indexOf("&ts=")));

        // On a 403, the IOException message holds both the status and the response body.
        put(state, "denied");
        put(state + ".status", "403");
        IOException error = assertThrows(IOException.class, () -> backend.clearDeviceState("secret", "v1", false));
        assertTrue(error.getMessage(), error.getMessage().contains("403") && error.getMessage().contains("denied"));
    }

    @Test
    public void httpsFailureRetriesOnceOnTheFallbackUrl() throws Exception {
        // The setting holds two URLs separated by a space: an HTTPS one on a dead port, then the
        // local HTTP base. The failed HTTPS call turns the fallback flag on, and the request is
        // answered once locally.
        setBackendUrl("https://127.0.0.1:" + deadPort() + " " + base);
        put("rest/publisher/v3/svc", "{\"svc\":1}");
        assertEquals(1, backend.fetchSvcConfig(false, 5, null).getInt("svc"));
        assertTrue(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
        assertEquals(1, standIn.getLog().size());

        // With the flag off again and the server stopped, both URLs fail, an IOException comes
        // out, and the flag is left on.
        SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
        standIn.stop();
        assertThrows(IOException.class, () -> backend.fetchSvcConfig(false, 5, null));
        assertTrue(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
    }

    @Test
    public void silentTlsHandshakeTimesOutAndFallsBackToHttp() throws Exception {
        // A bound socket that never answers stalls the TLS handshake. The call must time out and
        // fall back within 60 s, and it runs on a daemon thread so a hang cannot keep the JVM
        // alive.
        try (ServerSocket silent = new ServerSocket(0)) {
            setBackendUrl("https://127.0.0.1:" + silent.getLocalPort() + " " + base);
            put("rest/publisher/v1/rewards", "{\"advertiserRewards\":[{\"advertiserId\":\"a\",\"reward\":5}]}");
            FutureTask<Map<String, Integer>> call = new FutureTask<>(() -> backend.fetchServerRewards(false));
            Thread thread = new Thread(call);
            thread.setDaemon(true);
            thread.start();
            assertEquals(Collections.singletonMap("a", 5), call.get(60, TimeUnit.SECONDS));
        }
    }
}
