package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Device values, hashing and the named files that the grid keeps in app storage.
 */
public class Util {
    private static String cachedUdid;

    /**
     * The installed apps' package names ("iAs").
     */
    public static JSONArray getInstalledApps(Activity activity) {
        JSONArray apps = new JSONArray();
        for (ApplicationInfo app : activity.getPackageManager().getInstalledApplications(0)) {
            apps.put(app.packageName);
        }
        return apps;
    }

    /**
     * The available memory (RAM) in MB ("aMR").
     */
    public static long getAvailableMemoryMB(Activity activity) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / (1024 * 1024);
    }

    public static boolean isOnline(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * SHA-1 of the UTF-8 text, as lower-case hex.
     */
    public static String encodeToSha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The salt that the integrity hashes append: the app's package name and the device's
     * ANDROID_ID, the same on every call. The flag is false in every call and is not used.
     */
    public static String getHashSalt(Activity activity, boolean b) {
        return activity.getPackageName() + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void storeData(Activity activity, String name, String text) throws IOException {
        Files.write(new File(activity.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The named file's text, or null when it is missing.
     */
    public static String readData(Activity activity, String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        return file.isFile() ? RESTClient.read(new FileInputStream(file)) : null;
    }

    /**
     * The named file's time in ms, 0 when it is missing.
     */
    public static long getDataTimestamp(Activity activity, String name) {
        return new File(activity.getFilesDir(), name).lastModified();
    }

    public static <T> T readData(Activity activity, String name, Class<T> type) throws IOException {
        return new Gson().fromJson(readData(activity, name), type);
    }

    private static File cacheFile(Activity activity, URL url) {
        return new File(new File(activity.getCacheDir(), "urls"), encodeToSha1(url.toString()));
    }

    /**
     * The cached copy of url, or null.
     */
    public static File getCachedFile(Activity activity, URL url) {
        File file = cacheFile(activity, url);
        return file.isFile() ? file : null;
    }

    /**
     * Downloads url into the cache; null when that fails.
     */
    public static File downloadToCache(Activity activity, URL url) {
        File file = cacheFile(activity, url);
        File part = new File(file.getPath() + ".part");
        try (InputStream in = url.openStream()) {
            file.getParentFile().mkdirs();
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return part.renameTo(file) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The UDID, read from files/data/.udid, or made and stored there.
     */
    public static synchronized String getUDID(Activity activity) {
        if (cachedUdid == null) {
            File file = new File(new File(activity.getFilesDir(), "data"), ".udid");
            try {
                if (file.isFile()) {
                    cachedUdid = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } else {
                    cachedUdid = UUID.randomUUID().toString();
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), cachedUdid.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                cachedUdid = UUID.randomUUID().toString();
            }
        }
        return cachedUdid;
    }

    public static synchronized void clearCachedDIDs() {
        cachedUdid = null;
    }
}
