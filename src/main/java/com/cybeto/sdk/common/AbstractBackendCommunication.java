/*
 * Sends requests to a back end through one pooled HttpClient per instance, with 30-second connect
 * and read timeouts and a TLS socket factory built on the platform's SSL classes. Subclasses build
 * a URL from getRestUrl and addCommonParams, send it through execute and parse the answer with
 * getJsonBody. When an https request fails at the connection, execute stores a flag in the
 * library's shared preferences and throws ServerNetworkingException. From then on getRestUrl
 * returns the fallback URL for every instance that reads the same preferences. The same
 * preferences also hold the advertising-id transition flag and the test vendor id.
 */
package com.cybeto.sdk.common;

import android.content.Context;

import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Requests to a back end over https, falling back to its fallback URL once the https connection fails. */
public abstract class AbstractBackendCommunication {
    /**
     * Used as both the connect timeout and the socket (read) timeout, in milliseconds.
     */
    protected static final int TIMEOUT_MS = 30000;

    /**
     * getClass() runs on the real object, so the tag is the concrete subclass's name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected final Context context;
    private final String restUrl;
    private final String prodFallbackUrl;
    private final String devFallbackUrl;
    private final String apiKey;
    private final String userAgent;
    private final boolean advertisingOptOut;
    private final CloseableHttpClient httpClient;

    protected AbstractBackendCommunication(String restUrl, String prodFallbackUrl, String devFallbackUrl, String apiKey, String userAgent, Context context, boolean advertisingOptOut) {
        this.restUrl = restUrl;
        this.prodFallbackUrl = prodFallbackUrl;
        this.devFallbackUrl = devFallbackUrl;
        this.apiKey = apiKey;
        this.userAgent = userAgent;
        this.context = context;
        this.advertisingOptOut = advertisingOptOut;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
        // https goes through TlsSocketFactory below, while http uses plain sockets, so the
        // fallback URL can be either scheme.
        Registry<ConnectionSocketFactory> sockets = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        httpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(sockets)).setDefaultRequestConfig(config).build();
    }

    /** The https URL, or the fallback URL once an https connection failed. */
    protected String getRestUrl() {
        // The flag persists across instances and restarts, and the catch block in execute is where
        // it is set.
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            return Utils.getBackendUrl(context, devFallbackUrl, prodFallbackUrl, 1);
        }
        return restUrl;
    }

    protected String getUserAgent() {
        return userAgent;
    }

    /**
     * Appends the device's parameters to a URL. Returns whether this request moves the device to the
     * advertising id: allowed by the caller, an advertising id known and the move not yet done.
     */
    protected boolean addCommonParams(StringBuilder sb, String advertisingId, boolean transitionToADID) throws UnsupportedEncodingException {
        // The separator depends on the first '?': "…/x" gets "?", "…/x?" gets nothing since the
        // '?' is last, and "…/x?a=1" gets "&".
        int query = sb.indexOf("?");
        sb.append(query < 0 ? "?" : (query == sb.length() - 1 ? "" : "&"));
        // A null id still sends "adid=" with an empty value; a present id is URL-encoded as UTF-8.
        sb.append("adid=").append(advertisingId == null ? "" : URLEncoder.encode(advertisingId, "UTF-8"));
        sb.append("&optOut=").append(advertisingOptOut);
        // A blank id or an already stored flag suppresses the parameter even when the caller asks
        // for it; setTransitionedToADID writes that flag.
        boolean transition = transitionToADID && Utils.hasText(advertisingId)
                && !SharedPreferencesHelper.get(context).getBoolean(SharedPreferencesHelper.KEY_TRANSITIONED_TO_ADID, false);
        if (transition) {
            sb.append("&transitionToAdid=true");
        }
        return transition;
    }

    protected void setTransitionedToADID(boolean transitioned) {
        SharedPreferencesHelper.get(context).edit().putBoolean(SharedPreferencesHelper.KEY_TRANSITIONED_TO_ADID, transitioned).apply();
    }

    /**
     * Test mode is on whenever a non-blank test vendor id is stored.
     */
    protected boolean isTestModeEnabled() {
        return Utils.hasText(getTestVendorId());
    }

    protected String getTestVendorId() {
        return SharedPreferencesHelper.get(context).getString(SharedPreferencesHelper.KEY_TEST_VENDOR_ID, null);
    }

    protected void setJsonBody(HttpPost request, String jsonBody) {
        // A null body leaves the request with no entity.
        if (jsonBody != null) {
            request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        }
    }

    protected HttpResponse execute(HttpUriRequest request) throws IOException {
        return execute(request, true);
    }

    /**
     * Sends the request (with the API key header when sendApiKey) and returns the answer with its
     * body read. When an https request fails at the connection, turns the fallback URL on and
     * throws ServerNetworkingException.
     */
    protected HttpResponse execute(HttpUriRequest request, boolean sendApiKey) throws IOException {
        // A null or blank user agent leaves HttpClient's own header in place.
        if (Utils.hasText(userAgent)) {
            request.setHeader("User-Agent", userAgent);
        }
        if (sendApiKey) {
            request.setHeader("X-Api-Key", apiKey);
        }
        // The response is closed when this block returns, so its body is first copied into memory
        // with BufferedHttpEntity; getJsonBody can still read it afterwards.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } catch (IOException e) {
            // Only https failures switch to the fallback; a failure on another scheme, such as the
            // fallback URL itself, is rethrown unchanged.
            if (!"https".equalsIgnoreCase(request.getURI().getScheme())) {
                throw e;
            }
            // The flag is written before throwing, so the caller's next getRestUrl already yields
            // the fallback URL.
            SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
            throw new ServerNetworkingException(e);
        }
    }

    /** The answer's body as JSON, or null when it has none. */
    protected JSONObject getJsonBody(HttpResponse response) throws IOException, JSONException {
        // EntityUtils uses the charset from the Content-Type header when there is one, else UTF-8.
        // A blank body gives null, and a body that is not JSON throws JSONException.
        String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
        return Utils.hasText(body) ? new JSONObject(body) : null;
    }

    /**
     * TLS sockets from the platform, checking the host name. HttpClient's own SSLConnectionSocketFactory
     * can't load on Android, whose framework holds older org.apache.http.conn.ssl classes.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected plain socket; TLS is layered on it only after connectSocket has
            // connected it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket s = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                s.bind(localAddress);
            }
            // A socket with no read timeout gets the connect timeout, so the TLS handshake below
            // can't block forever.
            if (s.getSoTimeout() == 0) {
                s.setSoTimeout(connectTimeout);
            }
            try {
                s.connect(remoteAddress, connectTimeout);
                // The host name, not the resolved address, is passed on so the certificate is
                // checked against the name that was requested.
                return createLayeredSocket(s, host.getHostName(), remoteAddress.getPort(), context);
            } catch (SocketTimeoutException e) {
                // HttpClient wraps a connect or handshake timeout in a ConnectTimeoutException constructor that Android's older class lacks
                throw new ConnectException(e.getMessage());
            }
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true makes closing the TLS socket close the underlying plain socket too.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // "HTTPS" endpoint identification makes the handshake reject a certificate that does
            // not match target.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshaking here makes TLS errors surface as IOException during connect, which lets
            // execute switch to the fallback.
            ssl.startHandshake();
            return ssl;
        }
    }
}
