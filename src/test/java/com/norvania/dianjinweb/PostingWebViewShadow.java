/*
 * Makes WebView loads observable in tests. postUrl stores its body as text and then goes through
 * loadUrl. loadUrl appends every URL to loads and updates pageUrl, the value getUrl returns, only
 * for URLs that are not javascript:.
 */
package com.norvania.dianjinweb;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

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
    /**
     * Every loaded URL in call order, javascript: callbacks included, so a test can count how
     * often one callback ran; getLastLoadedUrl shows only the latest.
     */
    final List<String> loads = new ArrayList<String>();

    @Implementation
    protected void loadUrl(String url) {
        loads.add(url);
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
        // Decoded with the platform default charset; the posted form fields here are plain ASCII.
        postedData = new String(postData);
        loadUrl(url);
    }
}
