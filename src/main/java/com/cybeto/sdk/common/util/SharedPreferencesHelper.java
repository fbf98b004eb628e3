/*
 * Reads and writes the library's single private shared-preferences file, including the
 * https-fallback flag.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's shared preferences. */
public final class SharedPreferencesHelper {
    /**
     * Every accessor opens this one file in MODE_PRIVATE, so every user of get(context) shares the
     * same keys.
     */
    public static final String PREFS_NAME = "cybeto_sdk";
    /** Base URL of the back end, replacing the built-in hosts: "MAIN" or "MAIN FALLBACK" (e.g. "http://127.0.0.1:8080"). */
    public static final String KEY_BACKEND_URL = "backendUrl";
    public static final String KEY_DEV_BACKEND = "devBackendEnabled";
    public static final String KEY_TEST_VENDOR_ID = "testVendorId";
    public static final String KEY_TRANSITIONED_TO_ADID = "transitionedToADID";
    /**
     * Private, so the flag is read and written only through the two methods below.
     */
    private static final String KEY_HTTP_FALLBACK_URL = "httpFallbackUrlEnabled";

    private SharedPreferencesHelper() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isHttpFallbackUrlEnabled(Context context) {
        return get(context).getBoolean(KEY_HTTP_FALLBACK_URL, false);
    }

    /**
     * apply() writes to disk asynchronously; a later get() in the same process already sees the
     * new value.
     */
    public static void setHttpFallbackUrlEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean(KEY_HTTP_FALLBACK_URL, enabled).apply();
    }
}
