package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

import java.net.URL;
import java.net.URLEncoder;

/**
 * The library's settings: the grid server's base URL, the port of its alternate ("apps2") server,
 * the UDID that grid URLs carry, and the library version.
 */
public class FunNetworks {
    public static final String VERSION = "1.0";

    private static String gridServerBaseUrl;
    private static int apps2Port;
    private static String udid;

    /**
     * Points the grid at its server, e.g. setGridServer("http://127.0.0.1:8080", 8081). The apps2
     * server is the same host on apps2Port.
     */
    public static void setGridServer(String baseUrl, int apps2Port_) {
        gridServerBaseUrl = baseUrl;
        apps2Port = apps2Port_;
    }

    public static void setUDID(String udid_) {
        udid = udid_;
    }

    /**
     * The grid request URL: the v3 grid path (v2 when v2 is set) with the values passed and the
     * UDID in its query, on the apps2 server when useAppS2.
     */
    public static String getGridUrl(long lastGridDownload, long timestamp, boolean useAppS2, Activity activity, boolean forceShow, boolean v2, String cbd) {
        if (udid == null) udid = Util.getUDID(activity);
        String url = gridServerBaseUrl + (v2 ? "/rest/talkingFriends/v2/" : "/rest/talkingFriends/v3/")
                + "?appId=" + activity.getPackageName() + "&udid=" + udid + "&lastGridDownload=" + lastGridDownload
                + "&timestamp=" + timestamp + "&forceShow=" + forceShow;
        try {
            if (cbd != null) url += "&cbd=" + URLEncoder.encode(cbd, "UTF-8");
        } catch (Exception e) {
        }
        return addPotentialPort(url, useAppS2);
    }

    /**
     * Puts the apps2 port into url when useAppS2. A value that is no URL is given back unchanged.
     */
    public static String addPotentialPort(String url, boolean useAppS2) {
        if (!useAppS2 || url == null) return url;
        try {
            URL u = new URL(url);
            return new URL(u.getProtocol(), u.getHost(), apps2Port, u.getFile()).toString();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * The grid version URL on the regular server; its answer "v1" turns apps2 off.
     */
    public static String getGridVersionUrl(Activity activity) {
        return gridServerBaseUrl + "/rest/talkingFriends/version/";
    }

    public static boolean getUseApps2(Context context) {
        return context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).getBoolean("useApps2", false);
    }

    public static void setUseApps2(Context context, boolean useApps2) {
        context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).edit().putBoolean("useApps2", useApps2).commit();
    }

    /**
     * The User-Agent RESTClient sends with each request.
     */
    public static String getUserAgent() {
        return "FunNetworks/" + getVersion();
    }

    /**
     * The library version; "-devel" at its end marks a development build.
     */
    public static String getVersion() {
        return VERSION;
    }
}
