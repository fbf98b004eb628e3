package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The video gallery: the zip archive that the grid names (videoGalleryHtmlUrl), unpacked into
 * files/videoGallery, and the gallery list the grid stored (file videoLists).
 */
public class VideoGallery {
    public final Activity activity;

    public VideoGallery(Activity activity) {
        this.activity = activity;
    }

    /**
     * The archive step: the archive is fetched into the cache (again when force, else only when no
     * copy is cached) and unpacked. True when that succeeded.
     */
    public static boolean downloadArchive(Activity activity, boolean force) {
        String url = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).getString("videoGalleryHtmlUrl", null);
        if (url == null) return false;
        try {
            URL archiveUrl = new URL(url);
            File archive = force ? null : Util.getCachedFile(activity, archiveUrl);
            if (archive == null) archive = Util.downloadToCache(activity, archiveUrl);
            if (archive == null) return false;
            File dir = new File(activity.getFilesDir(), "videoGallery");
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        file.getParentFile().mkdirs();
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The list step: true when the stored gallery list is there and is JSON. The flag is false in
     * every call and is not used.
     */
    public boolean isListValid(boolean b) {
        try {
            String list = Util.readData(activity, GridManager.JSON_VIDEO_LIST);
            Object json = list == null ? null : new JSONTokener(list).nextValue();
            return json instanceof JSONArray || json instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }
}
