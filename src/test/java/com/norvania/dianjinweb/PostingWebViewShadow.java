package com.norvania.dianjinweb;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView ignores postUrl: record the posted data and load the URL. As on a device,
 * a javascript: URL runs in the page and leaves its URL.
 */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String postedData;
    String pageUrl;

    @Implementation
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
        }
        super.loadUrl(url);
    }

    @Implementation
    protected String getUrl() {
        return pageUrl;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedData = new String(postData);
        loadUrl(url);
    }
}
