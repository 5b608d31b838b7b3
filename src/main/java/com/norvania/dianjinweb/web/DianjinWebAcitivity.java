/*
 * Hosts a WebView inside BaseActivity's overlay framework and bridges web pages to native actions.
 * At start it takes the URL from the intent extra or the SDK core; if neither is set it first
 * loads recommendations, then posts the session id and request parameters to that URL. Windows
 * opened by page script get a separate client that watches for middle and middle2 URLs; their
 * params are decoded, the middle form also decrypted with the SDK key, and passed to an Action
 * handler whose result returns to the main page as a JavaScript call. Download state changes reach
 * the page the same way, and each started page gets a HEAD request that shows the failure overlay
 * unless it returns 200.
 */
package com.norvania.dianjinweb.web;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.norvania.dianjinweb.core.Action;
import com.norvania.dianjinweb.core.ActionHandler;
import com.norvania.dianjinweb.core.ActionRequest;
import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.AppRecommend;
import com.norvania.dianjinweb.core.AppStatusHelper;
import com.norvania.dianjinweb.core.AsyncTaskQueue;
import com.norvania.dianjinweb.core.Base64Util;
import com.norvania.dianjinweb.core.ButtonState;
import com.norvania.dianjinweb.core.CryptoUtils;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.DownloadController.TaskChangeListener;
import com.norvania.dianjinweb.core.ResultCallback;
import com.norvania.dianjinweb.core.ResultCode;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.UrlParser;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DianjinWebAcitivity extends BaseActivity {
    private WebView webView;
    /**
     * Start URL: the back key re-posts it, and middle2 messages are accepted only while the page
     * host matches its host.
     */
    private String initialUrl;
    /**
     * The last URL seen in onPageStarted, used for retries while a middle URL is shown and for
     * REFRESH_DETAIL.
     */
    private String currentUrl;
    /**
     * Set in onDestroy; action results that arrive later are dropped.
     */
    private boolean destroyed = false;
    private RelativeLayout container;
    /**
     * Kept so onDestroy can unregister this same instance.
     */
    private TaskChangeListener downloadListener;
    private UrlStatusChecker statusChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container goes in through BaseActivity.setContentView, which places it beneath the
        // overlays.
        container = new RelativeLayout(this);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setGravity(Gravity.CENTER);
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        setContentView(container);
        // initWebView must run after the container exists, because it adds the WebView to it, and
        // before UrlStatusChecker is built, which holds that WebView.
        initWebView();
        statusChecker = new UrlStatusChecker(webView);
        initialUrl = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(initialUrl)) {
            initialUrl = ServiceLocator.getSdkCore().getWebUrl();
        }

        // For example, with no extra and an empty SDK URL, refreshHomePage loads recommendations
        // and then reads the URL again.
        if (TextUtils.isEmpty(initialUrl)) {
            refreshHomePage();
        } else {
            loadInitialUrl();
        }
        // Registering last means download updates only arrive once the WebView exists.
        registerDownloadListener();
    }

    private void initWebView() {
        webView = new WebView(this);
        setupWebView(webView);
        webView.setWebChromeClient(createChromeClient());
        webView.setWebViewClient(createMainWebViewClient());
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        container.addView(webView);
    }

    /**
     * Applied to both the main view and each popup view, so popup pages get the same script and
     * storage support.
     */
    private void setupWebView(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Letting script open windows with multiple-window support on makes WebView call
        // onCreateWindow, which is the only path to the popup client that handles middle URLs.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * 创建支持2级窗口的WebChromeClient
     * @return WebChromeClient
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                    Message resultMsg) {
                // Each window request gets a new WebView with the popup client. It is never added
                // to the layout; it only receives URLs in onPageStarted. Handing it over through
                // the WebViewTransport and sending resultMsg lets the page load into it, and
                // returning true reports that the window was created.
                final WebView newWebView = new WebView(DianjinWebAcitivity.this);
                setupWebView(newWebView);
                newWebView.setWebViewClient(createPopupWebViewClient());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any value below 100 shows the overlay and 100 hides it; for example 30 shows it
                // and 100 hides it.
                if (newProgress != 100) {
                    showProgress();
                } else {
                    hideProgress();
                }
                super.onProgressChanged(view, newProgress);
            }
        };
    }
    
    private WebViewClient createMainWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in the main view itself, and returning true keeps the
                // system from handling the URL elsewhere.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // The WebView is also hidden; onPageFinished on a later non-middle page, or a
                // SHOW_LIST result on the home URL, shows it again.
                showFailed();
                webView.setVisibility(View.INVISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentUrl = url;
                // The SDK home URL is hidden while it loads; onPageFinished or a SHOW_LIST result
                // reveals it.
                if(TextUtils.equals(url, ServiceLocator.getSdkCore().getWebUrl())) {
                    view.setVisibility(View.INVISIBLE);
                }
                // Every started URL is queued for a status check, and a non-200 answer shows the
                // failure overlay.
                statusChecker.enqueue(null, url);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A page is revealed once loaded, except middle URLs, which carry messages rather
                // than content.
                if(webView.getVisibility() != View.VISIBLE && !isMiddleUrl(url)) {
                    webView.setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }
        };
    }

    private WebViewClient createPopupWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                // Only these two prefixes are handled: middle is decrypted first, middle2 is plain
                // but host-checked. Other URLs load normally in the popup view.
                if (url.startsWith("http://middle/?params=")) {
                    decodeMiddleParams(view, url);
                } else if (url.startsWith("http://middle2/?params=")) {
                    handleMiddle2Params(view, url);
                }
                super.onPageStarted(view, url, favicon);
            }
        };
    }

    /**
     * 解析二级窗口的中转消息并分派
     * @param view WebView
     * @param url   链接地址
     */
    private void decodeMiddleParams(final WebView view, String url) {
        // The prefix is stripped and the rest decoded, then Base64-decoded and decrypted with the
        // UTF-8 bytes of the SDK key. Any exception is logged and the message dropped.
        String params = UrlParser.stripPrefixAndDecode(url, "http://middle/?params=");
        try {
            byte[] desc = CryptoUtils.decrypt(Base64Util.decode(params), ServiceLocator.getSdkCore().getKey(DianjinWebAcitivity.this).getBytes("utf-8"));
            // new String uses the platform default charset for the decrypted bytes.
            params = new String(desc);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        handleAction(params);
    }

    private void handleMiddle2Params(WebView view, String url) {
        String params = UrlParser.stripPrefixAndDecode(url, "http://middle2/?params=");
        // the plain bridge answers only pages from the host of the page that the wall opened
        if (!TextUtils.equals(Uri.parse(String.valueOf(webView.getUrl())).getHost(), Uri.parse(String.valueOf(initialUrl)).getHost())) {
            // String.valueOf turns a null URL into the text null, so Uri.parse never gets null; on
            // a host mismatch the message is dropped.
            return;
        }
        handleAction(params);
    }

    @Override
    public void onRetry() {
        // Super hides the failure page before the reload starts.
        super.onRetry();
        reloadPage();
    }
    
    private void reloadPage() {
        // With a URL present, a middle URL is replaced by currentUrl and any other page is
        // reloaded. With no URL, nothing has loaded yet, so the start flow runs again through
        // refreshHomePage.
        String url = webView.getUrl();
        showProgress();
        if (!TextUtils.isEmpty(url)) {
            if(!isMiddleUrl(url)) {
                webView.reload();
            } else {
                webView.loadUrl(currentUrl);
            }
        } else {
            refreshHomePage();
        }
    }

    private void refreshHomePage() {
        showProgress();
        // Recommendations must load before the home URL is read again in onSuccess; the returned
        // list itself is not used here.
        ServiceLocator.getAdService().loadRecommends(this, new ResultCallback<List<AppRecommend>>() {
            @Override
            public void onSuccess(List<AppRecommend> result) {
                initialUrl = ServiceLocator.getSdkCore().getWebUrl();
                loadInitialUrl();
            }

            @Override
            public void onFailure(ResultCode code) {
                // On failure the spinner goes, the failure overlay shows, and the WebView is
                // hidden behind it.
                hideProgress();
                showFailed();
                webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void loadAndPostUrl(final String url) {
        // Recommendations are reloaded before the URL is posted again; on failure the page is not
        // posted.
        ServiceLocator.getAdService().loadRecommends(this, new ResultCallback<List<AppRecommend>>() {
            @Override
            public void onSuccess(List<AppRecommend> result) {
                postUrlWithParams(url);
            }

            @Override
            public void onFailure(ResultCode code) {
                showFailed();
                webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void loadInitialUrl() {
        postUrlWithParams(initialUrl);
    }

    private void postUrlWithParams(String url) {
        // Posts the body s=<session id>&p=<web request parameters> to the URL, so the page
        // receives the session by POST. The same body is sent at start, on home refresh, for
        // REFRESH_DETAIL and on back navigation.
        webView.postUrl(url, EncodingUtils.getBytes(String.format("s=%s&p=%s",ServiceLocator.getSdkCore().getSessionId(), ServiceLocator.getSdkCore().getWebRequestParams()), "BASE64"));
    }

    private void registerDownloadListener() {
        downloadListener = new TaskChangeListener() {
            @Override
            public void onTaskChanged(AppDownloadInfo downloadInfo) {
                // Waiting, paused and downloading states are ignored, so the page hears only about
                // other states.
                if (downloadInfo.state == ButtonState.WAITTING || downloadInfo.state == ButtonState.PAUSE
                        || downloadInfo.state == ButtonState.DOWNLOADING) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    // The reported status comes from AppStatusHelper using package, server version
                    // and isOpen, not from downloadInfo.state.
                    int status = AppStatusHelper.getAppStatus(DianjinWebAcitivity.this, downloadInfo.packageName, downloadInfo.serverAppVersion, downloadInfo.isOpen);
                    json.put("id", downloadInfo.appId);
                    json.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For example, a callback named f with id 5 and status 2 becomes
                // javascript:f('{"id":5,"status":2}').
                String callback = "javascript:" + ServiceLocator.getSdkCore().getInstalledCallback(DianjinWebAcitivity.this)
                        + "(" + "'" + json.toString() + "'" + ")";
                webView.loadUrl(callback);
            }
        };
        // Registered once per activity; onDestroy removes the same listener.
        DownloadController.getInstance().addTaskChangeListener(downloadListener);
    }

    /**
     * 判断当前的Url是否是中转页面
     * @param url 当前的url
     * @return true -- 中转页面，false --非中转页面
     */
    private boolean isMiddleUrl(String url) {
        // Both the middle and middle2 prefixes count as relay URLs.
        if (url.startsWith("http://middle/?params=") || url.startsWith("http://middle2/?params=")) {
            return true;
        }
        return false;
    }

    /**
     * 处理中转消息
     * @param str 中转消息
     */
    private void handleAction(String str) {
        // Unparsable messages give null and are ignored.
        ActionRequest request = UrlParser.parseResult(str);
        if (request == null) {
            return;
        }

        // A new handler instance is created by reflection for each message, which needs an
        // accessible no-argument constructor.
        Action action = Action.get(request.act);
        try {
            action.handler.newInstance().dispatch(this, request, new ActionHandler.ResultCallback() {
                @Override
                public void onResult(ActionRequest request, String arg) {
                    // Results after onDestroy are dropped, as are callback names with characters
                    // other than letters, digits, underscore, $ and dot, so the name can go into a
                    // javascript: URL unquoted. A null callback becomes the text null, which
                    // passes here, and then takes the empty branch below.
                    if (destroyed || !String.valueOf(request.callback).matches("[\\w$.]*")) {
                        return;
                    }
                    String callback = "javascript:" + request.callback;
                    if (!TextUtils.isEmpty(request.callback)) {
                        if (!TextUtils.isEmpty(arg)) {
                            // Backslashes are doubled before quotes are escaped; in the reverse
                            // order the backslash added to each quote would be doubled too. For
                            // example a'b\ becomes a\'b\\ inside the quotes.
                            callback += "('" + arg.replace("\\", "\\\\").replace("'", "\\'") + "')";
                        }

                        // A SHOW_LIST result on the home URL reveals the view hidden in
                        // onPageStarted.
                        if (request.act == Action.SHOW_LIST.act
                                && TextUtils.equals(webView.getUrl(), ServiceLocator.getSdkCore().getWebUrl())) {
                                webView.setVisibility(View.VISIBLE);
                        }
                        // The callback runs only while the main view shows a non-middle page.
                        if(!TextUtils.isEmpty(webView.getUrl()) && !isMiddleUrl(webView.getUrl())) {
                            webView.loadUrl(callback);
                        }

                    } else {
                        // With no callback, REFRESH reloads the home page, BACK closes the
                        // activity, and REFRESH_DETAIL reloads recommendations and then re-posts
                        // currentUrl.
                        if (request.act == Action.REFRESH.act) {
                            refreshHomePage();
                        } else if (request.act == Action.BACK.act) {
                            finish();
                        }

                        if (request.act == Action.REFRESH_DETAIL.act) {
                            loadAndPostUrl(currentUrl);
                        }
                    }
                }
            });
        } catch (InstantiationException e) {
            // Reflection failures are only logged and the message is dropped.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When there is history and the page is not the start URL, the start URL is posted
            // again instead of going back one step, so one press returns to the start page;
            // otherwise default back handling runs.
            if (webView.canGoBack() && !TextUtils.equals(initialUrl, webView.getUrl())) {
                backToInitialUrl();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the flag set before the WebView is destroyed, so download
        // updates and pending action results no longer reach it.
        DownloadController.getInstance().removeTaskChangeListener(downloadListener);
        destroyed = true;
        webView.clearHistory();
        webView.clearCache(true);
        webView.destroy();
        super.onDestroy();
    }

    private void backToInitialUrl() {
        // This is a fresh POST of the start URL, not a history step.
        postUrlWithParams(initialUrl);
    }

    /**
     * 异步检测网页是否正常
     * 检测结果在onResult中处理
     */
    public class UrlStatusChecker extends AsyncTaskQueue {
        WebView webView;

        public UrlStatusChecker(WebView webView) {
            this.webView = webView;
        }

        @Override
        public Object doWork(Object... args) {
            // The first argument is read as the URL; String.valueOf gives the text null for a null
            // argument.
            return getStatusCode(String.valueOf(args[0]));
        }

        @Override
        public void onResult(Object result, String args) {
           // Any code other than 200, including the -1 from a failed request, shows the failure
           // overlay; the WebView stays visible, unlike in onReceivedError. getStatusCode always
           // yields an int, so the Integer cast holds.
           if((Integer)result != HttpStatus.SC_OK) {
               showFailed();
           }
           super.onResult(result, args);
        }

        private int getStatusCode(String url) {
            // A HEAD request returns the status without the body. Each check builds its own
            // client, and finally shuts its connection manager down on every outcome.
            HttpHead request = new HttpHead(url);
            HttpClient client = new DefaultHttpClient();
            try {
                // 发送请求
                HttpResponse response = client.execute(request);
                return response.getStatusLine().getStatusCode();
            } catch (IOException e) {
                // 请求失败时返回 -1
            } finally {
                client.getConnectionManager().shutdown();
            }
            // Only reached after an IOException; -1 never equals 200, so it counts as a failure.
            return -1;
        }
    }
}
