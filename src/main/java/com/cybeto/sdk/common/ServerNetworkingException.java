package com.cybeto.sdk.common;

import java.io.IOException;

/** Thrown when a request to the https back end fails at the connection; the caller retries on the http fallback URL. */
public class ServerNetworkingException extends IOException {
    public ServerNetworkingException(Throwable cause) {
        super(cause);
    }
}
