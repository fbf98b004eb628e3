/*
 * Builds request URLs against the publisher REST backend, sends them through the inherited execute
 * and parses the JSON replies into configuration, rewards or raw bytes; resolveClickUrl is the one
 * path that also follows HTTP redirects itself. Each REST method starts from getRestUrl(), adds
 * the superclass common parameters plus its own query fields and an optional testVendorId, then
 * POSTs, GETs or DELETEs. When execute throws ServerNetworkingException, each networked method
 * except fetchAppMetricsList calls itself once with urlFallback set, and a second such failure
 * becomes an IOException. The advertisingId is fixed at construction and goes into every request,
 * while the video-capability probe is cached after the first configuration fetch.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ServerNetworkingException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Represents the communication with the publisher backend. */
public final class PublisherBackendCommunication extends AbstractBackendCommunication {
    private static final String REST_PROD_URL = "https://api.publisher-backend.example";
    private static final String REST_PROD_FALLBACK_URL = "https://api-proxy.publisher-backend.example";
    private static final String REST_DEV_URL = "https://sdk-publisher.dev-backend.example";
    private static final String REST_DEV_FALLBACK_URL = "https://dev-proxy.publisher-backend.example";
    private static final String REST_TRACKER_DEV_URL = "https://sdk-tracker.dev-backend.example";
    private static final String REST_TRACKER_DEV_FALLBACK_URL = "https://tracker.dev-backend.example";
    private static final int MAX_REDIRECTS = 5;

    protected static final String STOP_REDIRECTING_MAGIC = "bee7stopdeeplinking";
    private final String advertisingId;

    /**
     * The primary base URL is chosen between the dev and prod constants by Utils.getBackendUrl,
     * while both fallback URLs are handed to the superclass unchanged.
     */
    public PublisherBackendCommunication(Context c, String apiKey, String advertisingId, String userAgent, boolean advertisingOptOut) {
        super(Utils.getBackendUrl(c, REST_DEV_URL, REST_PROD_URL, 0), REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL, apiKey, userAgent, c, advertisingOptOut);
        this.advertisingId = advertisingId;
    }

    /**
     * Null means not yet probed; the hardware check then runs once per instance, on the first
     * fetchConfig call, and later calls reuse the cached result.
     */
    private Boolean isVideoCapable = null;

    public JSONObject fetchConfig(Collection<String> installedAdvertiserIds, long lastConfigTimestamp, boolean urlFallback, Boolean ageGate, String testVar, Publisher.AppOffersType offerType) throws Exception {

        if (isVideoCapable == null){
            isVideoCapable = Utils.isHardwareVideoCapable();
        }
        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v3/devices/?");
        // The returned flag is only stored through setTransitionedToADID after a 2xx response, so
        // a failed or non-2xx fetch never records the transition.
        boolean transitionedToADID = super.addCommonParams(sb,advertisingId, true);
        sb.append("&lastResponseTs=").append(lastConfigTimestamp);
        // Three-state encoding of the nullable age gate: null sends 0, true sends 1 and false
        // sends 2.
        sb.append("&ag=").append(ageGate == null ? "0" : (ageGate ? "1" : "2"));
        sb.append("&vcd=").append(isVideoCapable);
        if (testVar != null) {
            // The test variable is free text, so it is URL-encoded as UTF-8 before going into the
            // query string.
            sb.append("&eti=").append(URLEncoder.encode(testVar, "UTF-8"));
        }
        if (offerType != null) {
            // ANY sends an empty "ot=" value; any other type sends its value minus one, so a type
            // whose getValue() is 3 sends ot=2.
            sb.append("&ot=").append(offerType.equals(Publisher.AppOffersType.ANY) ? "" : (offerType.getValue() - 1));
        }
        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }

        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        String jsonBody = null;
        // A body is built only for a non-empty collection; otherwise setJsonBody receives null.
        if(installedAdvertiserIds != null && !installedAdvertiserIds.isEmpty()){
            jsonBody = new JSONArray(installedAdvertiserIds).toString();
        }

        setJsonBody(request, jsonBody);

        Logger.debug(TAG, "Fetching configuration from {0} with body {1}...", url, jsonBody);

        JSONObject config = null;

        try {
            HttpResponse response = execute(request);
            config = getJsonBody(response);
            Logger.debug(TAG, "Fetched configuration. Response: {0}", (config != null ? config.toString() : ""));

            int statusCode = response.getStatusLine().getStatusCode();
            // A non-2xx response still returns whatever getJsonBody parsed, possibly null, but it
            // neither records the transition nor gets the library version key.
            if (statusCode >= 200 && statusCode < 300) {
                if(transitionedToADID){
                    super.setTransitionedToADID(true);
                }
                if (config != null) {
                    config.put("bee7LibVersion", "2.9.2");
                }
            }

        } catch (ServerNetworkingException snex) {
            // The flag limits recursion to one retry: the nested call runs with urlFallback true
            // and throws instead of recursing again.
            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }
            Logger.debug(TAG, "Https exception, retrying with fallback url");
            // The retry's result replaces config, so the caller gets the second attempt's
            // response.
            config = fetchConfig(installedAdvertiserIds, lastConfigTimestamp, true, ageGate, testVar, offerType);
        }

        return config;
    }

    public String resolveClickUrl(URL clickUrl, int origin, boolean allowApkMarketUrl, Boolean videoOffered, Pair<Integer, Integer> position, GameWallConfiguration.LayoutType layoutType, GameWallConfiguration.UnitType unitType, boolean resolveEnabled, boolean fallback) throws IOException, AppOfferStartException {
        // A null URL is rejected early as an IOException, not as AppOfferStartException.
        if (clickUrl == null) {
            throw new IOException("Empty clickUrl");
        }

        Logger.debug(TAG, "resolveClickUrl({0})", clickUrl);


        StringBuilder sb = new StringBuilder(clickUrl.toString());
        super.addCommonParams(sb, advertisingId, false);

        // Origin is always sent; the optional values below are appended only when given.
        sb.append("&cor=").append(origin);
        if (videoOffered != null) {
            sb.append("&cvo=").append(videoOffered);
        }
        if (position != null) {
            sb.append("&lx=").append(position.first);
            sb.append("&ly=").append(position.second);
        }
        if (layoutType != null) {
            // Layout and unit types go out as enum ordinals, so reordering those enum constants
            // changes the numbers the server receives.
            sb.append("&lo=").append(layoutType.ordinal());
        }
        if (unitType != null) {
            sb.append("&lu=").append(unitType.ordinal());
        }

        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }
        String url = sb.toString();

        if (Utils.isDevBackendEnabled(context)) {

            if (url.startsWith("https://sdk-") || url.startsWith(REST_TRACKER_DEV_FALLBACK_URL)) {
                if (url.startsWith(REST_TRACKER_DEV_URL)) {
                    if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
                        url = REST_TRACKER_DEV_FALLBACK_URL + url.substring(REST_TRACKER_DEV_URL.length());
                    }
                } else if (url.startsWith(REST_TRACKER_DEV_FALLBACK_URL)) {
                    if (!SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
                        url = REST_TRACKER_DEV_URL + url.substring(REST_TRACKER_DEV_FALLBACK_URL.length());
                    }
                }
            }

        } else {

            // The same prefix swap for production: the preference decides whether the prod or the
            // prod fallback host is used, and URLs on any other host pass through untouched.
            if (url.startsWith(REST_PROD_URL)) {
                if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
                    url = REST_PROD_FALLBACK_URL + url.substring(REST_PROD_URL.length());
                }
            } else if (url.startsWith(REST_PROD_FALLBACK_URL)) {
                if (!SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
                    url = REST_PROD_URL + url.substring(REST_PROD_FALLBACK_URL.length());
                }
            }

        }

        // With fallback set, no network call is made and the decorated, host-swapped URL is
        // returned as is.
        if (!fallback) {

            try {

                // resolve app deeplinking
                url = resolveDeepLink(url, allowApkMarketUrl, resolveEnabled);

            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Error resolving click url");
                // Every other failure, including IOException and the stop-marker cancellation from
                // resolveDeepLink, is wrapped with status 500 so callers only see
                // AppOfferStartException.
                if (ex instanceof AppOfferStartException) {
                    throw (AppOfferStartException) ex;
                } else {
                    throw new AppOfferStartException(ex.getMessage(), 500, "Failed to resolve deep link", url);
                }
            }

        }

        return url;
    }

    /**
     * Follows at most MAX_REDIRECTS hops by hand, one HTTP request per hop, and stops early at a
     * store link, a final non-redirect response or an allowed apk URL.
     */
    protected String resolveDeepLink(String url, boolean allowApkMarketUrl, boolean resolveEnabled) throws IOException, AppOfferStartException {
        URL prevUrl = null;

        for (int i = 0; i < MAX_REDIRECTS; i++) {
            // Resolving against the previous hop lets relative Location headers work; on the first
            // pass prevUrl is null, so the incoming URL must be absolute.
            prevUrl = new URL(prevUrl, url);
            // With resolving disabled, only the first request is made: if it redirects, the
            // Location found there is returned on the second pass without being requested.
            if (i > 0 && !resolveEnabled) {
                Logger.debug(TAG, "Resolved our click url to: {0}", prevUrl);
                return prevUrl.toString();
            }
            URLConnection con = prevUrl.openConnection();
            // Connections that are not HTTP(S) are refused with MalformedURLException, which
            // resolveClickUrl wraps as a 500 failure.
            if (con instanceof HttpURLConnection) {

                HttpURLConnection httpCon = (HttpURLConnection) con;

                httpCon.setConnectTimeout(TIMEOUT_MS);
                httpCon.setReadTimeout(TIMEOUT_MS);

                // Automatic redirects are turned off so each Location header can be inspected for
                // store links and the stop marker.
                httpCon.setInstanceFollowRedirects(false);
                httpCon.addRequestProperty("User-Agent", getUserAgent());

                try {
                    Logger.debug(TAG, "Connecting to {0}...", url);

                    int statusCode = 0;

                    try {
                        httpCon.connect();
                        statusCode = httpCon.getResponseCode();
                    } catch (IOException ex) {
                        // we don't want to have a 200 response here from IOException
                        throw new AppOfferStartException(ex.getMessage(), statusCode, "Error connecting to server", url);
                    }

                    // Any 4xx or 5xx status at any hop aborts resolution with that status.
                    if (statusCode >= 400) {
                        throw new AppOfferStartException(httpCon.getResponseMessage(), statusCode, "Error on server side", url);
                    }

                    String next = httpCon.getHeaderField("Location");
                    Logger.debug(TAG, "Next URL: {0}", next);

                    // A missing Location is fatal only for 3xx codes; for other codes url keeps
                    // its value and the checks below treat it as the final URL.
                    if (!Utils.hasText(next)) {
                        if (statusCode >= 300 && statusCode < 400) {
                            // we don't want to have here a null or empty redirect URL
                            throw new AppOfferStartException(httpCon.getResponseMessage(), statusCode, "Empty redirect URL", url);
                        } else {
                            Logger.warn(TAG, "No more redirection. Last URL: {0}", url);
                        }
                    } else {
                        url = next.trim();
                    }

                    // The marker is checked on the URL for the next hop, so a redirect carrying it
                    // cancels resolution before it is requested.
                    if (url.contains(STOP_REDIRECTING_MAGIC)) {
                        throw new IOException("Redirecting canceled");
                    }

                    // Store links are returned as received, not made absolute; the play.google.com
                    // test resolves the URL first so a relative Location can still match the host.
                    if (url.startsWith("market://") || "play.google.com".equals(new URL(prevUrl, url).getHost())) {
                        Logger.debug(TAG, "Got known redirect URL: {0}", url);
                        return url;
                    } else if (statusCode < 300) {
                        if (allowApkMarketUrl && url.endsWith(".apk")) {
                            Logger.debug(TAG, "Got known apk URL: {0}", url);
                            return (new URL(prevUrl, url)).toString();
                        }
                        Logger.warn(TAG, "No more redirection for URL: {0}", url);
                        return (new URL(prevUrl, url)).toString();
                    }
                } finally {
                    // Runs on every exit from the try, including the return statements and thrown
                    // exceptions, so each hop's connection is released.
                    httpCon.disconnect();
                }

            } else {
                throw new MalformedURLException("Url is not http: " + url);
            }
        }

        // After five redirecting hops the last Location is returned resolved but not requested.
        Logger.warn(TAG, "Max redirects {0} reached. Last URL: {1}", MAX_REDIRECTS, url);
        return (new URL(prevUrl, url)).toString();
    }

    /** Fetches server rewards for a given device */
    public Map<String, Integer> fetchServerRewards(boolean urlFallback) throws Exception {

        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v1/rewards/?");
        super.addCommonParams(sb, advertisingId, false);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }
        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        Logger.debug(TAG, "Fetching server rewards from {0} ...", url);

        HttpResponse response;

        try {
            response = execute(request);
            Logger.debug(TAG, "Fetched server rewards. Response: {0}", response);
        } catch (ServerNetworkingException snex) {
            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }
            Logger.debug(TAG, "Https exception, retrying with fallback url");
            // The retry's result is returned directly, so the status handling below only sees the
            // first attempt's response on success.
            return fetchServerRewards(true);
        }

        int statusCode = response.getStatusLine().getStatusCode();

        Map<String, Integer> resultRewards;
        // An error status yields null, while a successful reply without advertiserRewards yields
        // an empty map, so callers can tell the two apart.
        if (statusCode >= 400) {
            Logger.error(TAG, "Server returned error for rewards: {0}", statusCode);
            resultRewards = null;
        } else {
            // The array comes back from convertToStringMap as text and is parsed again. For
            // example {"advertiserRewards":[{"advertiserId":"a","reward":5}]} gives {"a":5}. A
            // repeated advertiserId keeps its last reward, and a missing or non-integer reward
            // throws NumberFormatException.
            Map<String, String> advertiserRewards = Utils.convertToStringMap(getJsonBody(response));
            resultRewards = new HashMap<>();
            if (advertiserRewards.containsKey("advertiserRewards")) {
                for (String rewardS : Utils.convertToStrings(new JSONArray(advertiserRewards.get("advertiserRewards")))) {
                    Map<String, String> rewardM = Utils.convertToStringMap(new JSONObject(rewardS));
                    String advertiserId = rewardM.get("advertiserId");
                    resultRewards.put(advertiserId, Integer.valueOf(rewardM.get("reward")));
                }
                Logger.debug(TAG, "Returning parsed rewards: {0}", resultRewards);
            } else {
                Logger.debug(TAG, "Returning no rewards");
            }
        }

        return resultRewards;
    }

    /**
     * Null or empty input sends nothing.
     */
    public void sendQueriedAdvertisers(HashMap<String, Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String>> advertisers, long lastConfigTimestamp, boolean urlFallback) throws Exception {
        if (advertisers == null || advertisers.isEmpty()) {
            return;
        }

        JSONObject advertisersJ = new JSONObject();

        for (String appId : advertisers.keySet()) {
            Map<PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields, String> fields = advertisers.get(appId);
            JSONObject fieldsJ = new JSONObject();
            for (PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields field : fields.keySet()) {
                try {
                    // SESSIONS is the only field serialized; other fields add no entry to the
                    // advertiser's object.
                    if (field == PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields.SESSIONS) {
                        String sessionsStr = fields.get(field);
                        // The session string holds "start,duration" pairs separated by semicolons,
                        // so "1000,60;2000,30" becomes two objects with startTime 1000 and 60
                        // durationSecs, then 2000 and 30. Only JSONException is caught, so a pair
                        // without a comma or with non-numeric parts throws out of the whole
                        // method.
                        String[] sessions = sessionsStr.split(";");
                        JSONArray sessionsJ = new JSONArray();
                        for (String session : sessions) {
                            String[] info = session.split(",");
                            JSONObject sessionJ = new JSONObject();
                            sessionJ.put("startTime", Long.parseLong(info[0]));
                            sessionJ.put("durationSecs", Long.parseLong(info[1]));
                            sessionsJ.put(sessionJ);
                        }
                        // The JSON key is the field's toString() in lower case.
                        fieldsJ.put(field.toString().toLowerCase(), sessionsJ);
                    }
                } catch (JSONException e) {
                    Logger.debug(TAG, "Failed to add to JSON " + field + fields.get(field));
                }
            }
            try {
                advertisersJ.put(appId, fieldsJ);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to pack advertiser");
            }
        }

        StringBuilder sb = new StringBuilder(getRestUrl());

        sb.append("/rest/publisher/v1/advertisersQueryResults/?");
        super.addCommonParams(sb, advertisingId, false);
        sb.append("&lastResponseTs=").append(lastConfigTimestamp);

        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }
        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        String jsonBody = advertisersJ.toString();

        setJsonBody(request, jsonBody);

        Logger.debug(TAG, "Sending query advertisers to {0} with body {1}...", url, jsonBody);

        try {
            // The response status is not examined; only a ServerNetworkingException triggers the
            // retry.
            HttpResponse response = execute(request);
            Logger.debug(TAG, "Sent query advertisers. Response: {0}", response);

        } catch (ServerNetworkingException snex) {

            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }

            Logger.debug(TAG, "Https exception, retrying with fallback url");
            sendQueriedAdvertisers(advertisers, lastConfigTimestamp, true);
        }
    }

    public void sendConversionsInfo(Collection<String> installedAdvertiserIds, String startedApp, boolean urlFallback) throws Exception {

        // The method returns without a request only when there are no installed IDs and no started
        // app; either one alone is enough to send.
        if (installedAdvertiserIds == null || installedAdvertiserIds.isEmpty()) {
            if (!Utils.hasText(startedApp)) {
                Logger.debug(TAG, "No conversions info provided");
                return;
            }
        }

        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v1/installs/?");
        super.addCommonParams(sb, advertisingId, false);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }
        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        JSONObject info = new JSONObject();
        // The body carries "installed" and "started" arrays, each present only when it has
        // content; the started array holds the single started app.
        if (installedAdvertiserIds != null && !installedAdvertiserIds.isEmpty()) {
            JSONArray installedAdvertisersJ = new JSONArray(installedAdvertiserIds);
            info.put("installed", installedAdvertisersJ);
        }
        if (Utils.hasText(startedApp)) {
            JSONArray startedAdvertisersJ = new JSONArray();
            startedAdvertisersJ.put(startedApp);
            info.put("started", startedAdvertisersJ);
        }

        String jsonBody = info.toString();

        setJsonBody(request, jsonBody);

        Logger.debug(TAG, "Sending conversion to {0} with body {1}...", url, jsonBody);

        try {
            // As with the other send methods, the status is ignored and only networking failures
            // cause a retry.
            HttpResponse response = execute(request);
            Logger.debug(TAG, "Sent conversions. Response: {0}", response);

        } catch (ServerNetworkingException snex) {

            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }

            Logger.debug(TAG, "Https exception, retrying with fallback url");
            sendConversionsInfo(installedAdvertiserIds, startedApp, true);
        }
    }

    public void sendAppMetricsResults(Map<String, AppMetricsHelper.Result> data, boolean urlFallback) throws Exception {
        if (data == null || data.isEmpty()) {
            Logger.debug(TAG, "No AppMetrics data provided");
            return;
        }
        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v1/appMetrics/?");
        super.addCommonParams(sb, advertisingId, false);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }
        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        JSONObject allMetrics = new JSONObject();

        // The body has the form
        // {"deviceAppMetrics":{appId:{"sessionCount":…,"sessionDuration":…,"daysAvailable":…}}},
        // with one entry per map key.
        for(Map.Entry<String, AppMetricsHelper.Result> metric : data.entrySet()) {
            if (metric != null) {
                JSONObject aMetricData = new JSONObject();
                aMetricData.put("sessionCount", metric.getValue().sessionCount);
                aMetricData.put("sessionDuration", metric.getValue().sessionDuration);
                aMetricData.put("daysAvailable", metric.getValue().daysAvailable);
                allMetrics.put(metric.getKey(), aMetricData);
            }
        }

        JSONObject dto = new JSONObject();
        dto.put("deviceAppMetrics", allMetrics);
        String jsonBody = dto.toString();
        setJsonBody(request, jsonBody);
        Logger.debug(TAG, "Sending AppMetrics data to {0} with body {1}...", url, jsonBody);

        try {
            HttpResponse response = execute(request);
            Logger.debug(TAG, "Sent AppMetrics data. Response: {0}", response);

        } catch (ServerNetworkingException snex) {

            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }

            Logger.debug(TAG, "Https exception, retrying with fallback url");
            sendAppMetricsResults(data, true);
        }
    }

    public JSONObject fetchSvcConfig(boolean urlFallback, long lastResponseTs, String reengageData) throws Exception {
        StringBuilder sb = new StringBuilder(getRestUrl());
        sb.append("/rest/publisher/v3/svc/?");
        super.addCommonParams(sb, advertisingId, false);
        sb.append("&lastResponseTs=").append(lastResponseTs);
        if(isTestModeEnabled()) {
            sb.append("&testVendorId="+super.getTestVendorId());
        }
        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        JSONObject dataJ = null;

        // A body is set only when reengageData has text, and that text must parse as a JSON object
        // or a JSONException is thrown before any request; without it the POST has no body.
        if (Utils.hasText(reengageData)) {
            dataJ = new JSONObject();
            JSONObject reengageF = new JSONObject(reengageData);
            dataJ.put("reengage", reengageF);
            setJsonBody(request, dataJ.toString());
        }

        Logger.debug(TAG, "Fetching svc configuration from {0} with body {1} ...", url, dataJ);

        JSONObject jsonBody;

        try {
            // The parsed body is returned whatever the status code, unlike fetchConfig, which
            // checks for 2xx before updating state.
            HttpResponse response = execute(request);

            jsonBody = getJsonBody(response);
            Logger.debug(TAG, "Fetched configuration. Response: {0}", (jsonBody != null ? jsonBody.toString() : ""));
        } catch (ServerNetworkingException e) {
            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }
            Logger.debug(TAG, "Https exception, retrying with fallback url");
            jsonBody = fetchSvcConfig(true, lastResponseTs, reengageData);
        }

        return jsonBody;
    }

    /**
     * Takes a full URL instead of a path on getRestUrl(). Every failure, including network and
     * read errors, is logged and turned into a null return, so there is no fallback retry.
     */
    public byte[] fetchAppMetricsList(String listUrl) throws Exception {
        Logger.debug(TAG, "Fetching AppMetricsList from {0}...", listUrl);
        byte[] body = null;
        try {
            HttpGet request = new HttpGet(listUrl);
            HttpResponse response = execute(request);
            Logger.debug(TAG, "Fetched AppMetricsList");
            body = EntityUtils.toByteArray(response.getEntity());
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to fetch AppMetricsList");
        }
        return body;
    }

    /**
     * Deletes the device's stored state through the vendor admin endpoint; only a 2xx status
     * counts as success, and any other status throws an IOException with the status and body.
     */
    void clearDeviceState(String bee7VendorKey, final String bee7VendorId, boolean urlFallback) throws IOException {
        boolean success = false;
        StringBuilder sb = new StringBuilder(getRestUrl());
        long ts = System.currentTimeMillis();
        // The signature comes from Utils.encodeToSha1 over vendor key, millisecond timestamp,
        // vendor id and advertising id concatenated in that order, and the same ts is sent beside
        // it.
        String signature = Utils.encodeToSha1(bee7VendorKey + ts + bee7VendorId + advertisingId);

        sb.append("/admin/rest/vendor/v1/vendors/");
        sb.append(bee7VendorId).append("/");
        sb.append("devices/");
        sb.append(advertisingId).append("/");
        sb.append("state?s=").append(signature);
        sb.append("&ts=").append(ts);

        HttpDelete httpDelete = new HttpDelete(sb.toString());
        HttpResponse response;
        try {
            response = super.execute(httpDelete, false);
        } catch (ServerNetworkingException snex) {
            if (urlFallback) {
                // if we already attempted with fallback url, fail
                throw new IOException();
            }
            Logger.debug(TAG, "Https exception, retrying with fallback url");
            // Returns straight after the retry so the first attempt's missing response is never
            // read; a retry failure has already thrown.
            clearDeviceState(bee7VendorKey, bee7VendorId, true);
            return;
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300) {
            success = true;
        }

        // The body is read only to build the error message; an unreadable entity gives an empty
        // string instead of an exception.
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                String body = "";
                try {
                    body = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    // unreadable body, keep it empty
                }
                return body;
            }
        };
        String body = responseHandler.handleResponse(response);
        // The body is read before this check, including for successful responses, whose body is
        // then discarded.
        if (!success) {
            throw new IOException("Clear data status code: " + statusCode + "\n" + body);
        }
    }
}
