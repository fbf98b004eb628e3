/*
 * Fetches the app's remote configuration JSON on a background thread, copies its fields into the
 * "prefs" SharedPreferences file and a few data files, and then notifies listeners. setupGrid
 * queues a job on a single-thread executor. downloadGridDataAsynch then makes at most two passes
 * of downloadGridData and fetches and checks the video gallery archive. Each pass tries a regular
 * URL and, on failure, an alternate one, stages every key on one Editor, commits once, and posts
 * callbacks to the UI thread. Static readers such as getUpdateUrl, getPromoSharingText and
 * isGridIntegrityOK later read what was stored.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own fetch executor and VideoGallery. The download logic, the
 * isDownloading flag, the tracker and the periodic ad-list pool are static and shared by every
 * instance.
 */
public class GridManager {
    /**
     * Serves as the Context for every preferences read and data-file write, and as the target of
     * runOnUiThread for every listener call.
     */
    protected final Activity activity;
    protected final int gridButtonId;

    /**
     * Assigned by casting the constructor's Object argument, so any other type fails with
     * ClassCastException at construction. GridManager.init is run on it on the UI thread after
     * each pass that parses a response.
     */
    protected GridSoftViewHelper gridSoftView;

    /**
     * Both provider callbacks may stay null, in which case the static setup helpers skip them
     * without reading prefs.
     */
    protected AdProvidersCallback adProvidersCallback;
    protected VideoAdProvidersCallback videoAdProvidersCallback;

    /**
     * The listeners are read on the worker thread during a download but invoked through
     * runOnUiThread. The exception is loadingStarted, which runs on the calling thread.
     */
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;

    /**
     * Created in the constructor with this manager. checkGrid, downloadFinished and showGridButton
     * on it are the entry and exit points of each fetch.
     */
    public final GridSetup gridSetup;
    /**
     * Its activity field is what VideoGallery.downloadArchive receives, and isListValid is polled
     * on it after the archive loop.
     */
    private final VideoGallery videoGallery;

    public static final String TAG = GridManager.class.getSimpleName();
    public static final String TAG_GRID = "Grid";

    /**
     * Main preferences file for almost every grid key. PREFS_WHEEL is a separate file that
     * receives only the two wheel reward strings.
     */
    public static final String PREFS = "prefs";
    public static final String PREFS_WHEEL = "prefs_wheel";
    /**
     * Written with the current time only after the videoLists data file was stored without an
     * IOException.
     */
    public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";
    public static final String PREFS_PUZZLE = "prefs_puzzle";
    /**
     * The gts value from the response is copied as a long. getGts reads it back, and it becomes
     * the res field of every analytics event.
     */
    public static final String PREFS_JSON_GTS = "gts";

    /**
     * The badge and badge timestamp keys are in gridPutStringContainsRemoveParams, so they follow
     * the server. The shown timestamp is only read here: when it equals the badge timestamp, the
     * badge is blanked after a download.
     */
    public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
    public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";

    public static final String REWARD_TARGET_GAMES = "rewardTargetGames";
    public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
    public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
    public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";

    private static final String IAPU_PACKS = "iapuPacks";
    public static final String CLIMBER_PRICES = "climberPrices";
    public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
    public static final String GROOVERACER_BUNDLE = "bundleOffers";
    public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
    public static final String PUZZLES_PACKS = "puzzlesPacks";
    public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
    /**
     * These short keys are copied from the ext object as plain strings or booleans and removed
     * when absent.
     */
    public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
    public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
    public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
    public static final String JIGTY_URL = "jigtyUrl";
    public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";
    public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";
    public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";
    public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";
    public static final String EXTERNAL_GAMES = "externalGames";

    public static final String JSON_PROMO_VIDEOS = "promoVideos";

    public static final String JSON_VIDEO_LIST = "videoLists";
    public static final String FILE_JSON_RESPONSE = "jsonResponse";
    public static final String JSON_SONGS_STORES = "songsStores";
    public static final String JSON_NEW_LIST = "newList";
    public static final String JSON_TOP_LIST = "topList";

    /**
     * Compared with equals against getUpdateUrl's result to tell the privacy notice apart from a
     * real update URL. Because it is a mutable static, changing it changes both what is returned
     * and how it is recognized.
     */
    public static String PRIVACY_URL = "http://vendor.example/multi/privacy-policy/";
    /**
     * Shared static state for getPromoSharingText. It holds the requested id while a fallback to
     * id "default" runs, and is set back to "default" afterwards.
     */
    public static String oldId = "default";

    /**
     * One minute, or 60,000 ms.
     */
    public static long gridCheckIntervalMillisDebug = 1 * 60 * 1000;

    public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
    public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
    public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
    public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
    public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
    public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
    public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
    public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
    public static final String JSON_AGE_SCREEN = "ageScreen";
    public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
    public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
    public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
    public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";

    /**
     * The dotted values are used as flat names: a prefs key for showCategories and for the
     * category list, and a data file name for the add-on list and its hash.
     */
    public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
    public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
    public static final String JSON_ADDON_LIST = "grid.addOnList";
    /**
     * These are prefs keys filled from the storeInventory object, where dlBaseUrl and addonLimit
     * are read unconditionally and the other two only when present.
     */
    public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
    public static final String JSON_ADDON_LIMIT = "addonLimit";
    public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
    public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
    public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";

    public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";

    /**
     * 24 hours is 86,400,000 ms.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * 18 hours is 64,800,000 ms. This is the gap showFreeGridAtStartup requires since the last
     * recorded startup.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 18 * 60 * 60 * 1000;
    public static final boolean GRID_DEBUG = true;

    private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
    /**
     * Also in gridPutStringParams, so a reporting id is overwritten when sent and otherwise kept.
     */
    public static final String JSON_REPORTING_ID = "reportingId";

    public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";

    /**
     * The server value is copied as a string. When the key is missing, the stored value is set to
     * "disabled" rather than left from before.
     */
    public static final String SEND_ERROR_REPORT = "sendCrashReport";
    public static final String SEND_ERROR_REPORT_ENABLED = "o7be";

    public static final String SHARING_PROMO_TEXT = "sharingPromoText";

    /**
     * Copied into prefs under the same name when present. When absent, an earlier value stays in
     * place, unlike the ContainsRemove lists below.
     */
    protected static String[] gridPutStringParams = new String[]{
            "promoVideoText",
            "sendFbFormat", "sendSmsFormat",
            "renrenPageId", "assetsURLPrefix",
            "iapFreeOffersCount", JSON_REPORTING_ID
    };

    /**
     * These are copied like gridPutStringParams, but each value is passed through
     * FunNetworks.addPotentialPort with useAppS2.
     */
    protected static String[] gridPutStringParamsApps = new String[]{
            "pnp"
    };

    /**
     * Mirrored exactly: present values overwrite, absent ones are removed from prefs, and values
     * are stored as given without port handling.
     */
    protected static String[] gridPutStringContainsRemoveParams = new String[]{
            "subscriptionEmail", "subscribed",
            "musicVideoName", "musicVideoTitle", "subscribedPush",
            "videoGalleryMaxAge", PREFS_VIDEO_GALLERY_BADGE, PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP,
            JSON_REWARDED_PUSH_REQUEST, "generatedUdid", "generatedUid", "videoButtonBadge"
    };

    /**
     * These are removed when absent, and each value is passed through
     * FunNetworks.addPotentialPort with useAppS2.
     */
    protected static String[] gridPutStringContainsRemoveParamsApps2 = new String[]{
            "aboutFBUrl", "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl",
            "fblIAP", "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl",
            "musicVideoBuyLabel", "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl"
    };

    /**
     * Stays null until setBigQueryTracker is called, and logBqEvent does nothing while it is null.
     */
    private static BigQueryTracker bqTracker = null;


    /**
     * This class only stores and returns this listener, through its getter and setter.
     */
    public static interface OnGridReadyCallback {
        void onGridReady();
    }

    /**
     * loadingStarted runs on the thread that called downloadGridData, before the request.
     * onGridDownloaded is posted to the UI thread after a parsed pass, with the response's
     * firstInstall flag (false when absent) and the forceShow passed in.
     */
    public static interface OnGridDownloadedCallback {
        void loadingStarted();

        void onGridDownloaded(boolean firstLaunch, boolean forceShow);
    }

    /**
     * Posted to the UI thread with the message of the exception that ended the pass. That message
     * can be null.
     */
    public static interface OnGridErrorCallback {
        void onGridError(String message);
    }

    /**
     * Posted to the UI thread at most once per fetch, after the archive downloaded and the list
     * checked valid.
     */
    public static interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }


    /**
     * priority is the adProviderPriority JSON array text stored by an earlier download, or null if
     * none was ever stored. The flag is false in setupGrid before the fetch and true in
     * downloadGridData's finally.
     */
    public static interface AdProvidersCallback {
        void setupAdProviders(String priority, boolean useFullPageAdProviders);
    }

    /**
     * Receives the stored videoAdProviders array text, or null, with the flag set to true after
     * each pass.
     */
    public static interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String priority, boolean useDefaultVideoAdProviders);
    }

    /**
     * Builds the helper objects eagerly. Nothing is downloaded until gridCheck leads to setupGrid.
     */
    public GridManager(Activity activity, int gridButtonId, Object softView) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;

        gridSoftView = (GridSoftViewHelper) softView;

        gridSetup = new GridSetup(this);

        videoGallery = new VideoGallery(activity);

        // setWebContentsDebuggingEnabled exists only from API 19, hence the version check. The
        // flag test limits it to debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                // enable JS debugging
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public static void init(GridSoftViewHelper gridSoftViewHelper) {
        gridSoftViewHelper.init();
    }

    /**
     * Delegates with no cbd value and pit set to false.
     */
    public void gridCheck(boolean forceShow) {
        gridCheck(forceShow, null, false);
    }

    /**
     * Both extra values go unchanged to GridSetup.checkGrid, which decides whether a fetch is
     * needed.
     */
    public void gridCheck(boolean forceShow, String cbd, boolean pit) {
        gridSetup.checkGrid(forceShow, cbd, pit);
    }

    /**
     * Returns this so the setters can be chained.
     */
    public GridManager setAdProvidersCallback(AdProvidersCallback callback) {
        adProvidersCallback = callback;
        return this;
    }

    public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback callback) {
        videoAdProvidersCallback = callback;
        return this;
    }

    /**
     * Reads the stored adProviderPriority array text and hands it to the callback. A null callback
     * skips even the prefs read.
     */
    public static void setupAdProviders(AdProvidersCallback adProvidersCallback, Context context, boolean useFullPageAdProviders) {
        if (null != adProvidersCallback) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            String adProviderPriority = prefs.getString("adProviderPriority", null);
            adProvidersCallback.setupAdProviders(adProviderPriority, useFullPageAdProviders);
        }
    }

    /**
     * Same pattern as setupAdProviders, using the videoAdProviders key.
     */
    public static void setupVideoAdProviders(
            VideoAdProvidersCallback videoAdProvidersCallback,
            Context context, boolean useDefaultVideoAdProviders
    ) {
        if (null != videoAdProvidersCallback) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            String videoAdProviders = preferences.getString("videoAdProviders", null);
            videoAdProvidersCallback.setupVideoAdProviders(videoAdProviders, useDefaultVideoAdProviders);
        }
    }

    private void logEvent(String event, String... data) {
        logEvent(activity, event, data);
    }

    /**
     * Events are dropped silently when the activity does not implement
     * SoftNewsManager.NewsReportingClient.
     */
    private static void logEvent(Activity activity, String event, String... data) {
        if (activity instanceof SoftNewsManager.NewsReportingClient) {
            ((SoftNewsManager.NewsReportingClient) activity).getReport().logEvent(event, data);
        }
    }

    /**
     * Queues one fetch on this instance's single-thread pool, so calls made while a fetch runs
     * wait in line rather than overlap. Any exception while queuing, such as a rejected task, is
     * swallowed.
     */
    public void setupGrid(final boolean forceShow, final String cbd) {
        try {
            // Ad providers are first set up from whatever an earlier download stored, passing
            // false. The finally block of downloadGridData repeats this with true once new data
            // may exist.
            setupAdProviders(adProvidersCallback, activity, false);

            logEvent("fetch-new-grid-start");
            gridFetchPool.execute(new Runnable() {

                @Override
                public void run() {
                    // Guards GridSetup.downloadFinished. downloadGridData runs this after each
                    // parsed pass, and the finally below runs it again. Without the counter, two
                    // parsed passes would call downloadFinished three times.
                    final Runnable gridIsDownloaded = new Runnable() {
                        private int calls;

                        @Override
                        public void run() {
                            final int myCall = calls;
                            calls++;
                            if (myCall == 0) {
                                // runs downloadFinished() only once, however often this is called
                                gridSetup.downloadFinished();
                            }
                        }
                    };
                    try {
                        downloadGridDataAsynch(forceShow, cbd, gridIsDownloaded);
                    } finally {
                        // The finally makes sure downloadFinished still runs once when every pass
                        // failed or threw before reaching the success path.
                        gridIsDownloaded.run();
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Makes at most two grid passes, then tries the video gallery whether or not the grid
     * succeeded.
     */
    private void downloadGridDataAsynch(boolean forceShow, String cbd, Runnable gridIsDownloaded) {
        logEvent("fetch-new-grid-loop-start");
        try {
            // For example, pass 0 gets no response and asks for a retry, so pass 1 runs with apps2
            // forced off and its result is final whatever it returns. A pass 0 that parses and
            // reports no UDID change ends the loop at once.
            retry_loop: for (int retry = 0; ; retry++) {
                logEvent("fetch-new-grid-loop-step-start", "retry", "" + retry);
                try {
                    // The callbacks are read from the fields at each pass, so a listener set
                    // between passes is used by the second one.
                    boolean retryRequested = downloadGridData(gridSoftView, adProvidersCallback, videoAdProvidersCallback,
                                            gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, forceShow, cbd, retry, gridIsDownloaded);
                        if (!retryRequested) break retry_loop;
                        else {
                            if (retry == 1) {
                                // already retried regular and then alternate attempt to get Grid
                                break retry_loop;
                            }
                        }
                } finally {
                    logEvent("fetch-new-grid-loop-step-end");
                }
            }
        } finally {
            logEvent("fetch-new-grid-loop-end");
        }

        boolean videoGalleryOk = false;
        // Up to four archive downloads, indices 0 through 3, stopping at the first that reports
        // success.
        videoGalleryZIP_loop: for (int retry = 0; retry <= 3; retry++) {
            videoGalleryOk = VideoGallery.downloadArchive(videoGallery.activity, false);
            if (videoGalleryOk) {
                break videoGalleryZIP_loop;
            }
        }
        if (videoGalleryOk) {
            // Up to four validity checks with no delay between them. The ready callback is posted
            // at most once, because the loop breaks right after posting or right after a valid
            // check when no callback is set.
            videoGalleryJSON_loop : for (int retry = 0; retry <= 3; retry++) {
                videoGalleryOk = videoGallery.isListValid(false);
                if (videoGalleryOk) {
                    if (onVideoGalleryReadyCallback != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                onVideoGalleryReadyCallback.onVideoGalleryReady();
                            }
                        });
                    }
                    break videoGalleryJSON_loop;
                }
            }
        }
    }


    /**
     * @return true if another try should be done to get Grid data, because current has failed (somehow), or back end asked us to switch UDID, false
     *         otherwise
     */
    public static boolean downloadGridData(
            final GridSoftViewHelper gridSoftView, AdProvidersCallback adProvidersCallback,
            VideoAdProvidersCallback videoAdProvidersCallback, GridSetup gridSetup, OnGridDownloadedCallback onGridDownloadedCallback,
            OnGridErrorCallback onGridErrorCallback, final Activity activity, final boolean forceShow, String cbd, int retry, Runnable gridIsDownloaded) {
        // Set before any network work. Both outcome paths below clear it, so isDownloading()
        // reports true for the whole pass.
        isDownloading = true;

        if (null != onGridDownloadedCallback) {
            // Invoked directly on the calling thread, not posted to the UI thread.
            onGridDownloadedCallback.loadingStarted();
        }

        // Filled while parsing grid.buttons. These images are fetched into the cache only after
        // prefs are committed and listeners notified.
        final List<String> buttonImages = new LinkedList<String>();

        Exception error = null;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject jsonResponse = null;
        StringBuilder errorResponse = new StringBuilder();

        // Request body with installed apps under iAs and available memory in MB under aMR. If
        // building it throws, whatever was already put is still sent.
        JSONObject post = new JSONObject();
        try {
            post.put("iAs", Util.getInstalledApps(activity));
            post.put("aMR", Util.getAvailableMemoryMB(activity));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String postBody = post.toString();
        Map<String, String> headers = new TreeMap<String, String>();
        // The same header map serves the regular and the alternate request.
        headers.put("Content-Type", "application/json");


        // Single Editor for the whole pass: nothing staged on it reaches disk until the one commit
        // after parsing, so a JSON error partway through discards every staged change.
        // Util.storeData calls, by contrast, write at once and are not rolled back.
        Editor editor = prefs.edit();
        long timestamp = 0;
        // Builds whose FunNetworks.getVersion() ends in "-devel" always send timestamp 0. Other
        // builds send the news timestamp stored at the last successful download.
        if (!FunNetworks.getVersion().endsWith("-devel")) timestamp = prefs.getLong("timestamp", 0);
        // The apps2 route can only be chosen on the first pass. On the retry pass the request
        // always starts on the regular route.
        boolean useAppS2 = retry == 0 && FunNetworks.getUseApps2(activity);
        // Sampled before the request and passed to gridDownloadFailed, so the failure report says
        // whether the device looked online.
        boolean hadInternetConnection = Util.isOnline(activity);
        try {

            // The time of the last parsed download and the news timestamp both go into the URL
            // builder.
            long lastGridDownloadTimestamp = prefs.getLong("lastGridDownload", 0);
            String gridUrl = FunNetworks.getGridUrl(lastGridDownloadTimestamp,

                    timestamp, useAppS2, activity, forceShow, false, cbd);

            try {
                logEvent(activity, "fetch-new-grid-regular", "useApps2", "" + useAppS2);
                logBqEvent(activity, "data-download-start", null, useAppS2 ? 1l : 0l);
                // errorResponse goes to the client and, if no JSON comes back, on to
                // gridDownloadFailed.
                jsonResponse = RESTClient.requestJSONObject(gridUrl, postBody, false, FunNetworks.getUserAgent(), errorResponse, false, headers);

                // When the apps2 route worked, a separate thread fetches the grid version URL, and
                // a reply of v1 turns apps2 off for later fetches. Any failure there, including a
                // null reply reaching equals, is caught and leaves the setting alone.
                if (useAppS2) {
                    new Thread() {

                        @Override
                        public final void run() {

                            try {
                                String gridV = RESTClient.requestString(FunNetworks.getGridVersionUrl(activity), null, false, FunNetworks.getUserAgent());
                                if (gridV.equals("v1")) FunNetworks.setUseApps2(activity, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.start();
                }
            } catch (final Exception firstError) {
                // The first failure is logged as a parse error when it is a JSONException and
                // otherwise as a download error, and the analytics event is sent and flushed at
                // once.
                logEvent(activity, "fetch-new-grid-regular-failed", "desc", "" + firstError);
                logBqEvent(activity, firstError instanceof JSONException ? "data-parse-error" : "data-download-error", firstError.toString(), useAppS2 ?
                        1l : 0l, true, true, true);

                // Only a regular first attempt earns an alternate one. A first attempt that
                // already used apps2 ends this request through the exception in the else branch.
                if (!useAppS2) {
                    String gridUrl2 = FunNetworks.getGridUrl(lastGridDownloadTimestamp, timestamp,
                            true, activity, forceShow, false, cbd);


                    logEvent(activity, "fetch-new-grid-alternate", "useApps2", "" + useAppS2);
                    try {
                        // The same body, headers and errorResponse are reused, so errorResponse
                        // may hold text from both attempts.
                        jsonResponse = RESTClient.requestJSONObject(gridUrl2, postBody, false, FunNetworks.getUserAgent(), errorResponse, false, headers);
                    } catch (Exception ex2) {
                        logEvent(activity, "fetch-new-grid-alternate-failed", "desc", "" + ex2);
                        logBqEvent(activity, ex2 instanceof JSONException ? "data-parse-error" : "data-download-error", ex2.toString(), 1l, true, true, true);
                        throw ex2;
                    }
                    // On alternate success, apps2 is saved as the route for later fetches and the
                    // local flag is set, so URLs stored from this response get the apps2 port
                    // handling.
                    FunNetworks.setUseApps2(activity, true);
                    useAppS2 = true;
                } else {
                    throw new Exception("Since first attempt was apps2, there might be no second attempt: "
                            + firstError.getMessage());
                }
            }
            // Staged with the rest of the pass. Like every Editor change here, it only reaches
            // prefs at the commit after parsing.
            editor.putBoolean("utHold", false);
            editor.putLong("ut", 0);
        } catch (Exception ex) {
            editor.putBoolean("utHold", true);
            // Kept so the message of the exception thrown below can include the cause.
            error = ex;
        }

        // Stays false unless the response was missing or the server sent generatedUdid.
        boolean retryRequested = false;
        try {
            // With no JSON at all, a retry is requested before throwing, so the catch below
            // returns true and downloadGridDataAsynch runs another pass if this was the first.
            if (null == jsonResponse) {
                if (activity instanceof SoftNewsManager.NewsReportingClient) {
                    ((SoftNewsManager.NewsReportingClient) activity).getReport().gridDownloadFailed(hadInternetConnection, errorResponse);
                }
                retryRequested = true;
                throw new Exception("Grid could not be downloaded from GAE"
                        + (error != null ? ": " + error.getMessage() : ""));
            } else {
                // getLong throws on a non-numeric gts, which aborts the pass before anything is
                // committed.
                if (jsonResponse.has(PREFS_JSON_GTS)) {
                    editor.putLong(PREFS_JSON_GTS, jsonResponse.getLong(PREFS_JSON_GTS));
                }

                logEvent(activity, "got-grid");
                logBqEvent(activity, "data-download-ok", null, useAppS2 ? 1l : 0l, false, true, false);
                // The boolean from putString is ignored here, so absent keys keep their old
                // values.
                for (String parameter : gridPutStringParams) {
                    putString(editor, useAppS2, jsonResponse, parameter);
                }

                // pnp is copied with port handling for the route used and kept when absent.
                for (String parameter : gridPutStringParamsApps) {
                    putString(editor, useAppS2, jsonResponse, parameter, true);
                }

                for (String parameter : gridPutStringContainsRemoveParams) {
                    putStringContainsRemove(prefs, editor, useAppS2, jsonResponse, parameter);
                }

                for (String parameter : gridPutStringContainsRemoveParamsApps2) {
                    putStringContainsRemove(prefs, editor, useAppS2, jsonResponse, parameter, true);
                }

                // The key suffix must match the one getUpdateUrl builds with Util.getVersionCode, or
                // the stored URL will never be found.
                putStringContainsRemove(prefs, editor, useAppS2, jsonResponse, "updateUrl", "updateUrl" + Util.getVersionCode(activity), true);

                // nextGridTs arrives as a string and is stored as a string after validation.
                if (jsonResponse.has("nextGridTs")) {
                    try {
                        // Example: with the clock at 1,000,000,000,000 ms, a value must exceed
                        // 1,000,003,600,000 to be kept. An unparsable value, or one too close,
                        // removes any stored copy.
                        long nextGridTs = Long.parseLong(jsonResponse.getString("nextGridTs"));
                        // keep nextGridTs only if it is more than an hour ahead
                        if (nextGridTs > System.currentTimeMillis() + 1000 * 60 * 60) {
                            editor.putString("nextGridTs", "" + nextGridTs);
                        } else {
                            if (prefs.contains("nextGridTs")) {
                                editor.remove("nextGridTs");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (prefs.contains("nextGridTs")) {
                            editor.remove("nextGridTs");
                        }
                    }
                } else {
                    if (prefs.contains("nextGridTs")) {
                        editor.remove("nextGridTs");
                    }
                }


                // The three update keys are kept only as a set. If any one is missing, every
                // stored one is removed, so the update getters never mix values from two
                // responses.
                if (jsonResponse.has("updateTitle") && jsonResponse.has("updateAction") && jsonResponse.has("updateIcon")) {
                    editor.putString("updateTitle", jsonResponse.getString("updateTitle"));
                    editor.putString("updateAction", jsonResponse.getString("updateAction"));
                    editor.putString("updateIcon", jsonResponse.getString("updateIcon"));
                } else {
                    if (prefs.contains("updateTitle")) editor.remove("updateTitle");
                    if (prefs.contains("updateAction")) editor.remove("updateAction");
                    if (prefs.contains("updateIcon")) editor.remove("updateIcon");
                }

                // Reads the previous experimentId before the ga block stages a new one. Since
                // nothing is committed yet, the read sees the value from before this pass.
                editor.putString("oldExperimentId", prefs.getString("experimentId", ""));
                if (jsonResponse.has("ga")) {
                    JSONObject ga = jsonResponse.getJSONObject("ga");
                    putStringContainsRemove(prefs, editor, useAppS2, ga, "sampled");
                    putStringContainsRemove(prefs, editor, useAppS2, ga, "trackAll");
                    putStringContainsRemove(prefs, editor, useAppS2, ga, "experimentId");
                    putStringContainsRemove(prefs, editor, useAppS2, ga, "splitIndex");
                } else {
                    if (prefs.contains("sampled")) editor.remove("sampled");
                    if (prefs.contains("trackAll")) editor.remove("trackAll");
                    if (prefs.contains("experimentId")) editor.remove("experimentId");
                    if (prefs.contains("splitIndex")) editor.remove("splitIndex");
                }

                // o7Interstitials is kept as JSON array text. It is removed when either the ad
                // object or the key is absent.
                if (jsonResponse.has("ad")) {
                    JSONObject ad = jsonResponse.getJSONObject("ad");
                    if (ad.has("o7Interstitials")) {
                        editor.putString("o7Interstitials", RESTClient.getJSONArray(ad, "o7Interstitials").toString());
                    } else {
                        if (prefs.contains("o7Interstitials")) {
                            editor.remove("o7Interstitials");
                        }
                    }
                } else {
                    if (prefs.contains("o7Interstitials")) {
                        editor.remove("o7Interstitials");
                    }
                }

                // When news is present, its URL fields get port handling and appId does not.
                // timestamp is mandatory: a missing one throws JSONException and aborts the pass
                // before the commit. The stored timestamp is what the next request sends, and
                // shown is reset to false.
                if (jsonResponse.has("news")) {
                    JSONObject news = jsonResponse.getJSONObject("news");

                    putStringContainsRemove(prefs, editor, useAppS2, news, "fullScreenNewsHtmlUrl", true);
                    putStringContainsRemove(prefs, editor, useAppS2, news, "newsId", true);
                    putStringContainsRemove(prefs, editor, useAppS2, news, "closeUrl", true);
                    putStringContainsRemove(prefs, editor, useAppS2, news, "appId");

                    putStringContainsRemove(prefs, editor, useAppS2, news, "url", true);
                    putStringContainsRemove(prefs, editor, useAppS2, news, "videoUrl", true);
                    putStringContainsRemove(prefs, editor, useAppS2, news, "impUrl", true);

                    try {
                        // A missing requiredConnectivity stores none instead of keeping the old
                        // value.
                        editor.putString("requiredConnectivity", news.getString("requiredConnectivity"));
                    } catch (Exception ex) {
                        editor.putString("requiredConnectivity", "none");
                    }


                    editor.putLong("timestamp", news.getLong("timestamp"));

                    editor.putBoolean("shown", false);
                    editor.putLong("newsDownloaded", System.currentTimeMillis());
                }
                // gridPage is removed on every parsed pass, whatever the response holds.
                if (prefs.contains("gridPage")) editor.remove("gridPage");
                // Only the id of each active event is kept. Entries that are not objects or lack
                // an id are skipped with a stack trace, so the stored array may be shorter than
                // the one received.
                if (jsonResponse.has("eAs")) {
                    JSONArray eventsJSON = new JSONArray();
                    JSONArray jsonActiveEvents = RESTClient.getJSONArray(jsonResponse, "eAs");
                    for (int i = 0; i < jsonActiveEvents.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonActiveEvents.getJSONObject(i);
                            eventsJSON.put(jsonObject.getString("id"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    editor.putString("eAs", eventsJSON.toString());
                } else {
                    if (prefs.contains("eAs")) editor.remove("eAs");
                }

                if (jsonResponse.has("grid")) {
                    JSONObject grid = jsonResponse.getJSONObject("grid");

                    // The grid's fullScreenNewsHtmlUrl is stored as gridHtmlUrl, the same key the
                    // top-level list writes. SharedPreferences applies an Editor's removals before
                    // its puts at commit, so a value from either source survives a removal asked
                    // for by the other. When both send one, this later put wins.
                    putStringContainsRemove(prefs, editor, useAppS2, grid, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true);
                    if (grid.has("buttons")) {

                        JSONArray buttonsJSON = RESTClient.getJSONArray(grid, "buttons");
                        editor.putString("buttons", buttonsJSON.toString());

                        // Each entry is an image URL string. 60.png is replaced using the
                        // grid_button_size resource: with a value of 120, a name ending in 60.png
                        // ends in 120.png. The route's port is then applied.
                        for (int i = 0; i < buttonsJSON.length(); i++) {
                            buttonImages.add(FunNetworks.addPotentialPort(
                                    buttonsJSON.getString(i).replace("60.png", activity.getString(R.string.grid_button_size) + ".png"),
                                    useAppS2));
                        }
                    } else {
                        if (prefs.contains("buttons")) editor.remove("buttons");
                    }
                    // grid.timestamp is mandatory when grid exists. A missing one aborts the pass.
                    editor.putLong("gridTs", grid.getLong("timestamp"));
                } else {
                    if (prefs.contains("buttons")) editor.remove("buttons");
                }


                // Both provider lists are stored as JSON array text and kept from earlier when
                // absent. The two setup helpers pass that text on.
                if (jsonResponse.has("adProviderPriority"))
                    editor.putString("adProviderPriority", RESTClient.getJSONArray(jsonResponse, "adProviderPriority").toString());
                if (jsonResponse.has("videoAdProviders"))
                    editor.putString("videoAdProviders", RESTClient.getJSONArray(jsonResponse, "videoAdProviders").toString());

                // getBoolean also accepts the strings true and false, and any other value aborts
                // the pass.
                if (jsonResponse.has(JSON_USE_APP_CIRCLE)) {
                    editor.putBoolean("useAppCircle", jsonResponse.getBoolean(JSON_USE_APP_CIRCLE));
                } else {
                    if (prefs.contains("useAppCircle")) editor.remove("useAppCircle");
                }

                // The hash is computed over the pack text plus Util.getHashSalt(activity, false), in the
                // same way isGridIntegrityOK recomputes it. Both keys must always be written
                // together. When the packs are absent, only the packs are removed, and
                // isGridIntegrityOK ignores a leftover hash.
                if (jsonResponse.has(IAPU_PACKS)) {
                    // The hash is taken over the exact array text that is stored, so both must
                    // come from this same string.
                    String iapuPacks = RESTClient.getJSONArray(jsonResponse, IAPU_PACKS).toString();
                    String iapuPacksHash = Util.encodeToSha1(iapuPacks + Util.getHashSalt(activity, false));
                    editor.putString(IAPU_PACKS, iapuPacks);
                    editor.putString(IAPU_PACKS + "H", iapuPacksHash);
                } else {
                    if (prefs.contains(IAPU_PACKS)) editor.remove(IAPU_PACKS);
                }

                // A songsStores value that cannot be read as an array is logged and skipped, and
                // the old value stays.
                if (jsonResponse.has(JSON_SONGS_STORES)) {
                    try {
                        JSONArray json = RESTClient.getJSONArray(jsonResponse, JSON_SONGS_STORES);
                        editor.putString(JSON_SONGS_STORES, json.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }


                // dlBaseUrl and addOnNumberLimit must both be present. If any read in this block
                // fails, the rest of storeInventory is skipped with a stack trace, but the pass
                // carries on, and values staged before the failure stay staged.
                if (jsonResponse.has("storeInventory")) {
                    try {
                        JSONObject storeInventory = jsonResponse.getJSONObject("storeInventory");
                        editor.putString(JSON_ADDON_DLBASEURL, storeInventory.getString("dlBaseUrl"));
                        editor.putInt(JSON_ADDON_LIMIT, storeInventory.getInt("addOnNumberLimit"));

                        if (storeInventory.has("withdrawnAddOnIds")) {
                            String withdrawn = RESTClient.getJSONArray(storeInventory, "withdrawnAddOnIds").toString();
                            editor.putString(JSON_ADDON_WITHDRAWN_LIST, withdrawn);
                        }
                        if (storeInventory.has(JSON_ADDON_ADDITIONAL_BACKGROUNDS)) {
                            editor.putString(JSON_ADDON_ADDITIONAL_BACKGROUNDS,
                                    RESTClient.getJSONArray(storeInventory, JSON_ADDON_ADDITIONAL_BACKGROUNDS).toString());
                        }

                        if (storeInventory.has(JSON_BALANCE_AND_STOCK)) {
                            JSONObject balanceAndStock = storeInventory.getJSONObject(JSON_BALANCE_AND_STOCK);
                            editor.putString(JSON_BALANCE_AND_STOCK, balanceAndStock.toString());
                        }

                        if (storeInventory.has("categories")) {
                            String categories = RESTClient.getJSONArray(storeInventory, "categories").toString();
                            editor.putString(JSON_ADDON_CATEGORY_LIST, categories);
                        }
                        // The add-on list and its hash go to data files, not prefs, and are
                        // written immediately. isGridIntegrityOK recomputes the same salted hash
                        // from the file.
                        if (storeInventory.has("addOns")) {
                            String addOnList = RESTClient.getJSONArray(storeInventory, "addOns").toString();
                            String addOnListHash = Util.encodeToSha1(addOnList + Util.getHashSalt(activity, false));
                            Util.storeData(activity, JSON_ADDON_LIST, addOnList);
                            Util.storeData(activity, JSON_ADDON_LIST + "H", addOnListHash);
                        }
                        if (storeInventory.has("showCategories")) {
                            editor.putBoolean(JSON_ADDON_SHOW_CATEGORIES, storeInventory.getBoolean("showCategories"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Each ext array is stored as JSON array text or removed when absent. The short
                // counter keys use plain string copies without ports, and URL-like values use port
                // handling.
                if (jsonResponse.has("ext")) {
                    JSONObject ext = jsonResponse.getJSONObject("ext");
                    putStringContainsRemove(prefs, editor, useAppS2, ext, "infoBuyUrl", true);
                    if (ext.has(JSON_PROMO_VIDEOS)) {
                        editor.putString(JSON_PROMO_VIDEOS, RESTClient.getJSONArray(ext, JSON_PROMO_VIDEOS).toString());
                    } else {
                        if (prefs.contains(JSON_PROMO_VIDEOS)) editor.remove(JSON_PROMO_VIDEOS);
                    }
                    if (ext.has(EXTERNAL_GAMES)) {
                        editor.putString(EXTERNAL_GAMES, RESTClient.getJSONArray(ext, EXTERNAL_GAMES).toString());
                    } else {
                        if (prefs.contains(EXTERNAL_GAMES)) editor.remove(EXTERNAL_GAMES);
                    }

                    if (ext.has(PUZZLES_PACKS)) {
                        editor.putString(PUZZLES_PACKS, RESTClient.getJSONArray(ext, PUZZLES_PACKS).toString());
                    } else {
                        if (prefs.contains(PUZZLES_PACKS)) editor.remove(PUZZLES_PACKS);
                    }
                    if (ext.has(PUZZLES_BUNDLE_PACKS)) {
                        editor.putString(PUZZLES_BUNDLE_PACKS, RESTClient.getJSONArray(ext, PUZZLES_BUNDLE_PACKS).toString());
                    } else {
                        if (prefs.contains(PUZZLES_BUNDLE_PACKS)) editor.remove(PUZZLES_BUNDLE_PACKS);
                    }

                    if (ext.has(CLIMBER_PRICES)) {
                        editor.putString(CLIMBER_PRICES, RESTClient.getJSONArray(ext, CLIMBER_PRICES).toString());
                    } else {
                        if (prefs.contains(CLIMBER_PRICES)) editor.remove(CLIMBER_PRICES);
                    }

                    if (ext.has(GROOVERACER_PACKS_ON_SALE)) {
                        editor.putString(GROOVERACER_PACKS_ON_SALE, RESTClient.getJSONArray(ext, GROOVERACER_PACKS_ON_SALE).toString());
                    } else {
                        if (prefs.contains(GROOVERACER_PACKS_ON_SALE)) editor.remove(GROOVERACER_PACKS_ON_SALE);
                    }
                    if (ext.has(GROOVERACER_BUNDLE)) {
                        editor.putString(GROOVERACER_BUNDLE, RESTClient.getJSONArray(ext, GROOVERACER_BUNDLE).toString());
                    } else {
                        if (prefs.contains(GROOVERACER_BUNDLE)) editor.remove(GROOVERACER_BUNDLE);
                    }

                    if (ext.has(SWAMPATTACK_SPECIAL_OFFERS)) {
                        editor.putString(SWAMPATTACK_SPECIAL_OFFERS, RESTClient.getJSONArray(ext, SWAMPATTACK_SPECIAL_OFFERS).toString());
                    } else {
                        if (prefs.contains(SWAMPATTACK_SPECIAL_OFFERS)) editor.remove(SWAMPATTACK_SPECIAL_OFFERS);
                    }

                    // Copied with no port handling and removed when absent, so the stored value is
                    // always the latest server text or nothing.
                    putStringContainsRemove(prefs, editor, useAppS2, ext, SWAMPATTACK_MAX_REWARDED_ADS, false);
                    putStringContainsRemove(prefs, editor, useAppS2, ext, SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC, false);
                    putStringContainsRemove(prefs, editor, useAppS2, ext, SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY, false);
                    putStringContainsRemove(prefs, editor, useAppS2, ext, SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER, false);
                    putStringContainsRemove(prefs, editor, useAppS2, ext, SWAMPATTACK_DOWNLOAD_CONTENT_INDEX, false);

                    // Booleans here go through getBoolean, which throws for values other than
                    // booleans or the strings true and false, aborting the pass.
                    if (ext.has(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE)) {
                        editor.putBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE, ext.getBoolean(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE));
                    } else {
                        if (prefs.contains(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE))
                            editor.remove(SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE);
                    }
                    if (ext.has(SWAMPATTACK_CDN_DOWNLOAD_ALL)) {
                        editor.putBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL, ext.getBoolean(SWAMPATTACK_CDN_DOWNLOAD_ALL));
                    } else {
                        if (prefs.contains(SWAMPATTACK_CDN_DOWNLOAD_ALL))
                            editor.remove(SWAMPATTACK_CDN_DOWNLOAD_ALL);
                    }

                    if (ext.has("jigtyUrl")) {
                        editor.putString("jigtyUrl", RESTClient.getJSONArray(ext, "jigtyUrl").toString());
                    } else {
                        if (prefs.contains("jigtyUrl")) editor.remove("jigtyUrl");
                    }

                    putStringContainsRemove(prefs, editor, useAppS2, ext, "puzzlesDownloadBaseUrl", true);
                }


                // rewardTargetGames is stored as JSON array text or removed when absent.
                if (jsonResponse.has(REWARD_TARGET_GAMES)) {
                    editor.putString(REWARD_TARGET_GAMES, RESTClient.getJSONArray(jsonResponse, REWARD_TARGET_GAMES).toString());

                } else {
                    if (prefs.contains(REWARD_TARGET_GAMES)) editor.remove(REWARD_TARGET_GAMES);
                }


                // Kept from earlier when absent. getPromoSharingText reads this array.
                if (jsonResponse.has(SHARING_PROMO_TEXT)) {
                    editor.putString(SHARING_PROMO_TEXT, RESTClient.getJSONArray(jsonResponse, SHARING_PROMO_TEXT).toString());
                }


                // Version code, connectivity type and download time describe the data just parsed.
                // lastGridDownload feeds getGridUrl on the next pass and in
                // periodicAdListDownloadMaybe.
                editor.putInt("gridDataVersion", Util.getVersionCode(activity));

                editor.putBoolean("lastConnectivityWasWifi", Util.isOnWifi(activity));

                editor.putLong("lastGridDownload", System.currentTimeMillis());

                // videoLists goes to a data file. Its timestamp is staged only after the write
                // succeeded, and an IOException keeps both old values.
                if (jsonResponse.has(JSON_VIDEO_LIST)) {
                    try {
                        Util.storeData(activity, JSON_VIDEO_LIST, jsonResponse.getString(JSON_VIDEO_LIST));
                        editor.putLong(PREFS_VIDEO_LIST_TIMESTAMP, System.currentTimeMillis());
                    } catch (IOException ex) {
                    }
                }

                // These literal keys equal the JSON_*_SHARING_LIST constants declared above, and
                // each is removed when absent.
                if (jsonResponse.has("androidImageShare"))
                    editor.putString("androidImageShare", jsonResponse.getString("androidImageShare"));
                else {
                    if (prefs.contains("androidImageShare")) editor.remove("androidImageShare");
                }

                if (jsonResponse.has("androidVideoShare"))
                    editor.putString("androidVideoShare", jsonResponse.getString("androidVideoShare"));
                else {
                    if (prefs.contains("androidVideoShare")) editor.remove("androidVideoShare");
                }

                if (jsonResponse.has("androidVideoSend"))
                    editor.putString("androidVideoSend", jsonResponse.getString("androidVideoSend"));
                else {
                    if (prefs.contains("androidVideoSend")) editor.remove("androidVideoSend");
                }

                if (jsonResponse.has("androidLinkShare"))
                    editor.putString("androidLinkShare", jsonResponse.getString("androidLinkShare"));
                else {
                    if (prefs.contains("androidLinkShare")) editor.remove("androidLinkShare");
                }

                if (jsonResponse.has("androidInviteShare"))
                    editor.putString("androidInviteShare", jsonResponse.getString("androidInviteShare"));
                else {
                    if (prefs.contains("androidInviteShare")) editor.remove("androidInviteShare");
                }

                if (jsonResponse.has(JSON_TOILET_PAPER_TEXTURE_LINK))
                    editor.putString(JSON_TOILET_PAPER_TEXTURE_LINK, jsonResponse.getString(JSON_TOILET_PAPER_TEXTURE_LINK));
                else {
                    if (prefs.contains(JSON_TOILET_PAPER_TEXTURE_LINK)) editor.remove(JSON_TOILET_PAPER_TEXTURE_LINK);
                }

                // The info URLs and age flags overwrite when present and are otherwise left as
                // they were.
                if (jsonResponse.has(JSON_INFO_SHOP_URL)) {
                    editor.putString(JSON_INFO_SHOP_URL, jsonResponse.getString(JSON_INFO_SHOP_URL));
                }
                if (jsonResponse.has(JSON_INFO_WEBSITE_URL)) {
                    editor.putString(JSON_INFO_WEBSITE_URL, jsonResponse.getString(JSON_INFO_WEBSITE_URL));
                }
                if (jsonResponse.has(JSON_AGE_SCREEN)) {
                    editor.putBoolean(JSON_AGE_SCREEN, jsonResponse.getBoolean(JSON_AGE_SCREEN));
                }
                if (jsonResponse.has(JSON_AGE_SCREEN_RECORDING)) {
                    editor.putBoolean(JSON_AGE_SCREEN_RECORDING, jsonResponse.getBoolean(JSON_AGE_SCREEN_RECORDING));
                }
                if (jsonResponse.has(JSON_AGE_OPT_IN)) {
                    editor.putBoolean(JSON_AGE_OPT_IN, jsonResponse.getBoolean(JSON_AGE_OPT_IN));
                }

                if (jsonResponse.has(JSON_ACTIVE_EVENT_GROUPS)) {
                    editor.putString(JSON_ACTIVE_EVENT_GROUPS, jsonResponse.getJSONArray(JSON_ACTIVE_EVENT_GROUPS).toString());
                }

                if (jsonResponse.has(SEND_ERROR_REPORT)) {
                    String value = jsonResponse.getString(SEND_ERROR_REPORT);
                    editor.putString(SEND_ERROR_REPORT, value);
                } else {
                    editor.putString(SEND_ERROR_REPORT, "disabled");
                }

                // The full response now lives in a data file under this name, and any copy under
                // the same name in prefs is removed. periodicAdListDownloadMaybe reads the file
                // and its write time.
                if (prefs.contains(FILE_JSON_RESPONSE)) editor.remove(FILE_JSON_RESPONSE);
                Util.storeData(activity, FILE_JSON_RESPONSE, jsonResponse.toString());

                // The only commit of the main Editor. The UDID handling and the wheel prefs run
                // after it, so a failure there cannot undo the grid data.
                editor.commit();
                // A generatedUdid in the response requests one more pass, which runs only when
                // this pass was the first.
                retryRequested = handleUDIDchange(activity, jsonResponse);
                // Both wheel rewards are needed, and they go to the separate wheel prefs file with
                // their own commit.
                if (jsonResponse.has("wheelRewardNormal") && jsonResponse.has("wheelRewardPush")) {
                    SharedPreferences wheelPrefs = activity.getSharedPreferences(PREFS_WHEEL, Context.MODE_PRIVATE);
                    Editor wheelEditor = wheelPrefs.edit();

                    wheelEditor.putString("wheelRewardNormal", jsonResponse.getString("wheelRewardNormal"));
                    wheelEditor.putString("wheelRewardPush", jsonResponse.getString("wheelRewardPush"));
                    wheelEditor.commit();
                }
            }

            // Cleared before the callbacks run, so listeners see isDownloading() as false.
            isDownloading = false;

            // Through the counter in setupGrid, GridSetup.downloadFinished fires only on the first
            // parsed pass.
            gridIsDownloaded.run();

            if (null != onGridDownloadedCallback) {
                // optBoolean gives false when firstInstall is missing or not a boolean.
                final boolean firstInstall = jsonResponse.optBoolean("firstInstall");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Remove video gallery badge, if user came from notification for that same gallery version
                        SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
                        String timestamp = prefs.getString(GridManager.PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP, "");
                        String shownTimestamp = prefs.getString(GridManager.PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP, "");
                        // An empty shown timestamp never matches, so the badge is cleared only
                        // when both timestamps are set and equal.
                        if (!shownTimestamp.equals("") && shownTimestamp.equals(timestamp)) {
                            prefs.edit().putString(GridManager.PREFS_VIDEO_GALLERY_BADGE, "").commit();
                        }
                        
                        onGridDownloadedCallback.onGridDownloaded(firstInstall, forceShow);
                    }
                });
            }

            // Uncached button images are fetched, with one extra try when the first returns null.
            // A malformed URL throws into the catch below, which reports an error although prefs
            // are already committed.
            for (String url : buttonImages) {
                if (Util.getCachedFile(activity, new URL(url)) == null) {
                    if (Util.downloadToCache(activity, new URL(url)) == null) Util.downloadToCache(activity, new URL(url));
                }
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Runs after the commit, so the helper's init sees this pass's data.
                    GridManager.init(gridSoftView);
                }
            });
            return retryRequested;
        } catch (final Exception ex) {
            isDownloading = false;
            if (null != onGridErrorCallback) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {

                        onGridErrorCallback.onGridError(ex.getMessage());
                    }
                });
            }
            return retryRequested;
        } finally {
            // Runs on every outcome, on the worker thread. The grid button is shown, and both ad
            // setups get the stored lists with their flags set to true.
            if (null != gridSetup) {
                gridSetup.showGridButton();
            }
            setupAdProviders(adProvidersCallback, activity, true);
            setupVideoAdProviders(videoAdProvidersCallback, activity, true);
        }
    }

    /**
     * Returns true only when the response carries generatedUdid. In that case the cached IDs and
     * the .uid/.udid files are cleared, both under files/data and, when
     * Util.isExternalStorageMounted() holds, under the external "Android" directory. A new UDID
     * is then set, and the caller makes one more download pass. Files that do not exist are
     * ignored.
     */
    private static boolean handleUDIDchange(Activity activity, JSONObject jsonResponse) {
        boolean handled = false;
        if (jsonResponse.has("generatedUdid")) {
            logEvent(activity, "udid-changed");
            logBqEvent(activity, "udid-change", null, null);


            // clean UDID/UID

            Util.clearCachedDIDs();
            // The internal copies are under files/data. File.delete returns false rather than
            // throwing when a file is absent.
            File rootDir = new File(activity.getFilesDir(), "data");
            File uidFile = new File(rootDir, ".uid");
            File udidFile = new File(rootDir, ".udid");
            uidFile.delete();
            udidFile.delete();
            if (Util.isExternalStorageMounted()) {
                // The external copies sit directly in the Android directory of external storage
                // and are removed only while it is mounted.
                File sdCardRoot = new File(Environment.getExternalStorageDirectory(), "Android");
                File uidFileSD = new File(sdCardRoot, ".uid");
                File udidFileSD = new File(sdCardRoot, ".udid");
                uidFileSD.delete();
                udidFileSD.delete();
            }

            // update UDID
            FunNetworks.setUDID(Util.getUDID(activity));

            handled = true;
        }

        return handled;
    }

    /**
     * Stores under the same key it reads, without port handling.
     */
    private static boolean putString(Editor editor, boolean useAppS2, JSONObject json, String param) {
        return putString(editor, useAppS2, json, param, param, false);
    }


    private static boolean putString(Editor editor, boolean useAppS2, JSONObject json, String param, boolean addPotentialPort) {
        return putString(editor, useAppS2, json, param, param, addPotentialPort);
    }

    /**
     * Returns true only when the key exists and could be read. Callers use false to remove the
     * stored value. When addPotentialPort is set, the value is passed through
     * FunNetworks.addPotentialPort with useAppS2.
     */
    private static boolean putString(Editor editor, boolean useAppS2, JSONObject json, String key, String prefsKey, boolean addPotentialPort) {
        boolean result = false;
        boolean hasKey = json.has(key);
        try {
            if (hasKey) {
                if (addPotentialPort) {
                    editor.putString(prefsKey, FunNetworks.addPotentialPort(json.getString(key), useAppS2));
                } else {
                    editor.putString(prefsKey, json.getString(key));
                }
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    private static void putStringContainsRemove(SharedPreferences prefs, Editor editor, boolean useAppS2, JSONObject json, String param) {
        putStringContainsRemove(prefs, editor, useAppS2, json, param, param, false);
    }

    private static void putStringContainsRemove(SharedPreferences prefs, Editor editor, boolean useAppS2, JSONObject json, String param, boolean addPotentialPort) {
        putStringContainsRemove(prefs, editor, useAppS2, json, param, param, addPotentialPort);
    }

    /**
     * The removal is staged only when prefs already hold the key, so a key that was never stored
     * costs nothing.
     */
    private static void putStringContainsRemove(SharedPreferences prefs, Editor editor, boolean useAppS2, JSONObject json, String param, String prefsKey, boolean addPotentialPort) {
        if (!putString(editor, useAppS2, json, param, prefsKey, addPotentialPort)) {
            if (prefs.contains(prefsKey)) editor.remove(prefsKey);
        }
    }


    /**
     * With recordStartup false, it only checks, returning true once 18 hours have passed since the
     * stored time. With true, it stores the current time and returns false. Example: a time never
     * recorded reads as 0, so the elapsed time equals now and the check returns true.
     */
    public static boolean showFreeGridAtStartup(Context context, boolean recordStartup) {
        boolean show = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!recordStartup) {
            long lastShown = System.currentTimeMillis() - prefs.getLong("gridShownTimestamp", 0);
            show = lastShown >= GRID_SHOW_INTERVAL_MILLIS;
        } else {
            Editor editor = prefs.edit();
            editor.putLong("gridShownTimestamp", System.currentTimeMillis());
            editor.commit();
        }
        return show;
    }

    /**
     * Each stored block must match its salted SHA-1. A missing block counts as fine, but a block
     * without a hash fails.
     */
    public boolean isGridIntegrityOK() {
        boolean gridIntegrityOK = true;

        // check integrity
        SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
        String iapuPacks = prefs.getString(IAPU_PACKS, null);
        String iapuPacksHash = prefs.getString(IAPU_PACKS + "H", null);
        if (iapuPacks != null) {
            String iapuPacksHashCalc = Util.encodeToSha1(iapuPacks + Util.getHashSalt(activity, false));
            if (iapuPacksHash == null || !iapuPacksHashCalc.equals(iapuPacksHash)
            ) {
                gridIntegrityOK = false;
            }
        }

        String addOnList = null;
        String addOnListHash = null;
        try {
            // An IOException on the first read leaves both values null and the check passes. If
            // only the hash read throws, the list is present without a hash and fails.
            addOnList = Util.readData(activity, GridManager.JSON_ADDON_LIST);
            addOnListHash = Util.readData(activity, GridManager.JSON_ADDON_LIST + "H");
        } catch (IOException e) {
        }
        if (addOnList != null) {
            String addOnListHashCalc = Util.encodeToSha1(addOnList + Util.getHashSalt(activity, false));
            if (addOnListHash == null || !addOnListHashCalc.equals(addOnListHash)
            ) {
                gridIntegrityOK = false;
            }
        }

        return gridIntegrityOK;
    }

    /**
     * Static and volatile so the UI thread can poll it while a worker downloads. Every GridManager
     * instance shares it.
     */
    private static volatile boolean isDownloading = false;


    public OnGridReadyCallback getOnGridReadyCallback() {
        return onGridReadyCallback;
    }

    public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
        this.onGridReadyCallback = onGridReadyCallback;
    }

    public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback) {
        this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
    }

    public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
        this.onGridDownloadedCallback = onGridDownloadedCallback;
    }

    public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
        this.onGridErrorCallback = onGridErrorCallback;
    }

    public GridSetup getGridSetup() {
        return gridSetup;
    }

    public VideoGallery getVideoGallery() {
        return videoGallery;
    }

    /**
     * Initialized with the other instance fields before the constructor body runs, despite its
     * position. One thread per instance keeps grid fetches serial, and the static ad-list pool
     * gives every caller one shared thread.
     */
    private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

    public static boolean isDownloading() {
        return isDownloading;
    }


    public String getUpdateUrl(boolean useIt) {
        return getUpdateUrl(activity, useIt);
    }

    /**
     * With useIt true, the value is consumed: the privacy notice is marked shown, or the stored
     * update URL for this version code is removed. The next call then returns something else.
     */
    public static String getUpdateUrl(Context context, boolean useIt) {
        long buildDate = 0l;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the lookup fails, the value stays 0, which is below the cutoff, so such installs
            // take the privacy branch until it is marked shown.
            buildDate = packageInfo.firstInstallTime;
        } catch (Exception e) {

        }

        String updateUrl;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (buildDate < 1450483200000l && !prefs.getBoolean("shownPrivacyPopup", false)) { // installed before the cutoff and privacy popup not shown yet
            updateUrl = PRIVACY_URL;

            if (useIt) {
                Editor editor = prefs.edit();
                editor.putBoolean("shownPrivacyPopup", true);
                editor.commit();
            }

        } else {
            // Example: for version code 42 the key is updateUrl42, the same name downloadGridData
            // writes, so a key stored for an older version is never read.
            String key = "updateUrl" + Util.getVersionCode(context);
            updateUrl = prefs.getString(key, null);

            if (useIt) {
                Editor editor = prefs.edit();
                if (prefs.contains(key)) {
                    editor.remove(key);
                }
                editor.commit();
            }
        }

        return updateUrl;
    }

    /**
     * The three getters call getUpdateUrl without consuming it. While the privacy notice is
     * pending, they switch to fixed values: a resource title, no action, and the icon name icon.
     */
    public static String getUpdateTitle(Context context) {
        return PRIVACY_URL.equals(getUpdateUrl(context, false)) ? context.getString(R.string.app_update_dialog_title_privacy) :
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("updateTitle", null);
    }

    public static String getUpdateAction(Context context) {
        return !PRIVACY_URL.equals(getUpdateUrl(context, false)) ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("updateAction", null) : null;
    }

    public static String getUpdateIcon(Context context) {
        return PRIVACY_URL.equals(getUpdateUrl(context, false)) ? "icon" : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("updateIcon", null);
    }

    public static String getGridHtmlUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("gridHtmlUrl", null);
    }

    public static String getShopHtmlUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("buttonShopUrl", null);
    }


    /**
     * Looks up text by category "name" and then by "id" in the stored sharingPromoText array, and
     * returns " " when nothing matches or anything throws. This includes the case where no text
     * was ever stored, because the JSONArray constructor rejects null. Fallbacks run in this
     * order. If the id is missing, the method tries id "default" in the same category and
     * remembers the requested id in the static oldId until that lookup returns. If "default" is also missing, it tries
     * category "default" with oldId. If the category itself is missing, it tries category
     * "default" with the same id. Each step moves to a "default" category or id, so the recursion
     * stops once both are "default".
     */
    public static String getPromoSharingText(Activity activity, String category, String id, Object... values) {
        String promoText = " ";
        SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
        try {
            String promoTextValues = prefs.getString(GridManager.SHARING_PROMO_TEXT, null);

            JSONArray promoTextJson = new JSONArray(promoTextValues);

            // Only the first array entry whose name matches is used.
            JSONObject promoTextList = RESTClient.findJSONObject(promoTextJson, "name", category);
            if (promoTextList != null) {
                JSONArray list = RESTClient.getJSONArray(promoTextList, "list");
                JSONObject textObject = RESTClient.findJSONObject(list, "id", id);

                if (textObject != null) {
                    String promoTextString = textObject.getString("text");

                    // Example: the text Share %s on %s split on %s gives three parts, so two
                    // placeholders. With two values it is formatted; with one, the counts differ
                    // and the result stays a single space. With no values, the raw text,
                    // placeholders included, is returned.
                    if (promoTextString.contains("%s") && values != null && values.length != 0) {
                        // format only if the number of values matches the number of placeholders
                        if (promoTextString.split("%s", -1).length - 1 == values.length) {
                            promoText = String.format(promoTextString, values);
                        }
                    } else {
                        promoText = promoTextString;
                    }
                } else if (!id.equals("default")) {
                    GridManager.oldId = id;
                    promoText = getPromoSharingText(activity, category, "default", values);
                    GridManager.oldId = "default";
                } else if (!GridManager.oldId.equals("default") && !category.equals("default")) {
                    promoText = getPromoSharingText(activity, "default", GridManager.oldId, values);
                }
            } else {
                // A missing category falls back to category default with the same id, and stops
                // once the category is already default.
                if (!category.equals("default")) {
                    promoText = getPromoSharingText(activity, "default", id, values);
                }
            }
        } catch (Exception e) {

        }

        return promoText;
    }

    //Download fresh ad list every 'adProvidersRefreshInMinutes' minutes
    public static void periodicAdListDownloadMaybe(final Runnable afterDownload, final Activity activity) {
        periodicAdListDownloadMaybe(afterDownload, activity, false);

    }

    /**
     * Any failure, from a missing response file to a network error, is swallowed and just skips
     * the refresh.
     */
    public static void periodicAdListDownloadMaybe(final Runnable afterDownload, final Activity activity, boolean forceDownload) {
        

        try {
            final JSONResponse response = Util.readData(activity, FILE_JSON_RESPONSE, JSONResponse.class);
            // forceDownload sets the interval to 0, so the time test below cannot hold for a
            // stored time in the past and a fetch is queued. A negative interval turns the refresh
            // off, and JSONResponse.Ad starts at -1.
            if (forceDownload) response.ad.adProvidersRefreshInMinutes = 0;
            if (response.ad.adProvidersRefreshInMinutes < 0) return;
            final long now = System.currentTimeMillis();
            // For example, a refresh of 30 minutes gives 1,800,000 ms. The value from
            // Util.getDataTimestamp is compared as a millisecond time.
            if (now - Util.getDataTimestamp(activity, FILE_JSON_RESPONSE) < (response.ad.adProvidersRefreshInMinutes * 60 * 1000f)) {
                // no ad refresh download needed
            } else {

                // now is captured before queuing. A second check against the periodicAdResponse
                // file's time skips the task when another fetch finished in the meantime.
                periodicAdListFetchPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        long lastDownload = Util.getDataTimestamp(activity, "periodicAdResponse");
                        if (now - lastDownload < (response.ad.adProvidersRefreshInMinutes * 60 * 1000f)) {
                            // downloaded in the meantime
                        } else {
                            SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);

                            // The same stored values that the grid request uses build the base
                            // URL, but forceShow is false and cbd is null here.
                            long gridDownload = prefs.getLong("lastGridDownload", 0);
                            long timestamp = prefs.getLong("timestamp", 0);
                            boolean useAppS2 = FunNetworks.getUseApps2(activity);

                            String url = FunNetworks.getGridUrl(gridDownload, timestamp, useAppS2, activity, false, false, null);
                            // The ad endpoint is made from the grid URL by replacing one of two
                            // versioned path segments with the ads providers path. A URL with
                            // neither segment is sent unchanged.
                            String amendedURL = url.replace("/rest/talkingFriends/v2/", "/rest/ads/providers/v2/").replace("/rest/talkingFriends/v3/", "/rest/ads/providers/v2/");
                            try {
                                JSONObject jsonObject = RESTClient.requestJSONObject(amendedURL, null, false, FunNetworks.getUserAgent(), new StringBuilder(), false);
                                if (null != jsonObject) {
                                    Util.storeData(activity, "periodicAdResponse", jsonObject.toString());
                                    // afterDownload runs on the pool thread, and only after a
                                    // non-null response was stored.
                                    afterDownload.run();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Two provider lists, each starting empty rather than null.
     */
    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<String>();
        public List<String> fullPageAdProviders = new ArrayList<String>();
    }


    /**
     * Maps the saved response file for periodicAdListDownloadMaybe. Only the ad object's two
     * fields are declared, and ad starts non-null.
     */
    public static class JSONResponse implements NonObfuscatable {
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            public String adListDownloadUrl;
            /**
             * -1 means no periodic refresh. Minutes are multiplied by 60,000 to compare in
             * milliseconds.
             */
            public float adProvidersRefreshInMinutes = -1;
        }
    }

    public static BigQueryTracker getBigQueryTracker() {
        return bqTracker;
    }

    public static void setBigQueryTracker(BigQueryTracker bqTracker_) {
        bqTracker = bqTracker_;
    }

    /**
     * -1 marks a missing value, so a stored -1 also reads as null.
     */
    public static Long getGts(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long gts = prefs.getLong(PREFS_JSON_GTS, -1);
        return gts == -1 ? null : gts;
    }

    /**
     * Short form: queues the event without sending it at once and without flushing.
     */
    private static void logBqEvent(Context context, String action, String p2, Long p4) {
        logBqEvent(context, action, p2, p4, false, false, false);
    }

    /**
     * Every event is in the promo-news group with the current gts as res. sendEvents is called
     * after each add with the given flush flags.
     */
    private static void logBqEvent(Context context, String action, String p2, Long p4, boolean sendNow, boolean flush, boolean flushAll) {
        if (bqTracker != null) {
            BigQueryEvent.Builder builder = new BigQueryEvent.Builder(BQ_EVENT_GID_PROMO_NEWS, action);
            builder.put("res", getGts(context));
            builder.put("p2", p2);
            builder.put("p4", p4);
            bqTracker.addEvent(builder.build(context), sendNow);
            bqTracker.sendEvents(flush, flushAll);
        }
    }

}
