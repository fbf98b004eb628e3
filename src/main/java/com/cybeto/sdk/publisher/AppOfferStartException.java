package com.cybeto.sdk.publisher;

/** An app offer's click URL could not be resolved. */
public class AppOfferStartException extends Exception {
    public final int statusCode;
    public final String description;
    public final String url;

    public AppOfferStartException(String message, int statusCode, String description, String url) {
        super(message);
        this.statusCode = statusCode;
        this.description = description;
        this.url = url;
    }
}
