package com.cybeto.sdk.common.util;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Utils {
    private Utils() {
    }

    /**
     * The back end's base URL: the dev or prod URL, or, when the app set the setting
     * SharedPreferencesHelper.KEY_BACKEND_URL ("MAIN" or "MAIN FALLBACK"), its entry at index
     * (0 the main URL, 1 the fallback URL; the last entry when there are fewer).
     */
    public static String getBackendUrl(Context context, String devUrl, String prodUrl, int index) {
        String setting = SharedPreferencesHelper.get(context).getString(SharedPreferencesHelper.KEY_BACKEND_URL, null);
        if (hasText(setting)) {
            String[] urls = setting.trim().split("\\s+");
            return urls[Math.min(index, urls.length - 1)];
        }
        return isDevBackendEnabled(context) ? devUrl : prodUrl;
    }

    public static boolean isDevBackendEnabled(Context context) {
        return SharedPreferencesHelper.get(context).getBoolean(SharedPreferencesHelper.KEY_DEV_BACKEND, false);
    }

    /** Whether the device has a hardware H.264 video decoder. */
    public static boolean isHardwareVideoCapable() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && info.isHardwareAccelerated()) {
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static Map<String, String> convertToStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.opt(key).toString());
        }
        return map;
    }

    public static List<String> convertToStrings(JSONArray json) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(json.opt(i).toString());
        }
        return list;
    }

    /** SHA-1 of the UTF-8 bytes of s, in lower-case hex. */
    public static String encodeToSha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
