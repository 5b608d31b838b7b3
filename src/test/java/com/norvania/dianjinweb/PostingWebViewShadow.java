package com.norvania.dianjinweb;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView ignores postUrl: record the posted data and load the URL. */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedData = new String(postData);
        loadUrl(url);
    }
}
