/*
 * Sends one request through HttpURLConnection and returns its body as a string or parsed as a
 * JSONObject. An error status throws after copying the error body into the caller's StringBuilder.
 */
package com.ixtenix.funnetworks.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP calls: a POST of the body, or a GET when it is null. The two unnamed boolean
 * parameters are false in every call and are not used.
 */
public class RESTClient {
    /**
     * Applied to both connecting and each read.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    /**
     * b1 and b2 are ignored. headers may be null. A body that is not a JSON object throws
     * JSONException.
     */
    public static JSONObject requestJSONObject(String url, String body, boolean b1, String userAgent, StringBuilder errorResponse, boolean b2, Map<String, String> headers) throws IOException, JSONException {
        return new JSONObject(request(url, body, userAgent, errorResponse, headers));
    }

    public static JSONObject requestJSONObject(String url, String body, boolean b1, String userAgent, StringBuilder errorResponse, boolean b2) throws IOException, JSONException {
        return requestJSONObject(url, body, b1, userAgent, errorResponse, b2, null);
    }

    public static String requestString(String url, String body, boolean b1, String userAgent) throws IOException {
        // A fresh StringBuilder is passed, so the error body is dropped and the caller sees only
        // the IOException.
        return request(url, body, userAgent, new StringBuilder(), null);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) throws JSONException {
        return json.getJSONArray(key);
    }

    /**
     * The first object in array whose key equals value, else null.
     */
    public static JSONObject findJSONObject(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // optString with a null default returns null for an object without the key, so it
            // never matches. A null value throws NullPointerException on the first object.
            if (object != null && value.equals(object.optString(key, null))) return object;
        }
        return null;
    }

    /**
     * An error status puts the answer's text into errorResponse and throws.
     */
    private static String request(String url, String body, String userAgent, StringBuilder errorResponse, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", userAgent);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Without output the connection stays at its default GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is sent as UTF-8 and the stream is closed before the status is
                    // read.
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // getResponseCode completes the request; a connect or read timeout throws here.
            int status = connection.getResponseCode();
            // Any status from 400 up counts as an error, e.g. 404 appends the error body and
            // throws "HTTP 404 from <url>".
            if (status >= 400) {
                // getErrorStream can be null when the server sent no body, so nothing is appended
                // then.
                InputStream error = connection.getErrorStream();
                if (error != null) errorResponse.append(read(error));
                throw new IOException("HTTP " + status + " from " + url);
            }
            return read(connection.getInputStream());
        } finally {
            // disconnect runs on success and on every throw, so the connection is released either
            // way.
            connection.disconnect();
        }
    }

    /**
     * Closes the stream in every case, including when a read fails.
     */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Always decodes as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
