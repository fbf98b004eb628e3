package com.ixtenix.funnetworks.grid;

import android.webkit.WebView;

/**
 * The grid's soft view: shows the stored grid page in a WebView that the app creates.
 */
public class GridSoftViewHelper {
    private final WebView webView;

    public GridSoftViewHelper(WebView webView) {
        this.webView = webView;
    }

    /**
     * Loads the stored grid page, when there is one.
     */
    public void init() {
        String url = GridManager.getGridHtmlUrl(webView.getContext());
        if (url != null) webView.loadUrl(url);
    }
}
