/*
 * Drives the offer wall end to end against the shared AdServer. setUp initializes the platform as
 * app 42 with token-42, and openWall launches DianjinWebAcitivity from the intent that
 * showOfferWall queued, then waits for its first load. openBridge and openPopup act as the page's
 * bridge links: they open a popup through the WebChromeClient and hand its first URL to the
 * popup's WebViewClient. Results are read from the main WebView's last loaded URL,
 * PostingWebViewShadow's loads and posted data, the started intents, and the DownloadController
 * singleton, whose tasks outlive a single test.
 */
package com.norvania.dianjinweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.Base64Util;
import com.norvania.dianjinweb.core.ButtonState;
import com.norvania.dianjinweb.core.CryptoUtils;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.DownloadListAdapter;
import com.norvania.dianjinweb.core.HandlerHolder;
import com.norvania.dianjinweb.core.PrefsStore;
import com.norvania.dianjinweb.core.SessionTracker;
import com.norvania.dianjinweb.core.StorageUtils;
import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;
import com.norvania.dianjinweb.listener.AppActiveListener;
import com.norvania.dianjinweb.service.DianJinService;
import com.norvania.dianjinweb.view.FloatView;
import com.norvania.dianjinweb.view.ItemView;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.time.Duration;

import adserver.AdServer;

/**
 * Only PostingWebViewShadow is installed, so postUrl records its body and getUrl returns the last
 * page that is not javascript:.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class WallTest {
    AdServer server;
    Activity host;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so disk stats and proxy properties are in place before
        // initialize can reach the server.
        server = TestServer.get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        DianJinPlatform.initialize(host, 42, "token-42");
    }

    /**
     * Depth-first search through the view tree; gives the first WebView in child order, or null
     * when there is none.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Opens a bridge URL as the page does: a popup window whose first page is the bridge URL. */
    static void openBridge(WebView main, int act, String data, String callback) throws Exception {
        // Only double quotes in data are escaped, so data is carried as a string that holds JSON:
        // [{"id":101}] becomes "[{\"id\":101}]".
        String json = "{\"act\":" + act + ",\"data\":\"" + data.replace("\"", "\\\"") + "\",\"callback\":\"" + callback + "\"}";
        // middle2 takes the plain JSON; the middle host takes a Base64 encrypted payload instead.
        openPopup(main, "http://middle2/?params=" + URLEncoder.encode(json, "UTF-8"));
    }

    static void openPopup(WebView main, String url) throws Exception {
        // onCreateWindow must put the popup WebView into this transport; if it does not,
        // getWebView gives null and the next lines throw.
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message msg = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0, transport);
        shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, msg);
        WebView popup = transport.getWebView();
        // Only onPageStarted is called and no page is really loaded, so the bridge acts on the URL
        // from this callback alone.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, url, null);
    }

    DianjinWebAcitivity openWall() throws Exception {
        DianJinPlatform.showOfferWall(host);
        // Takes the next queued activity intent; the class-name check catches a different intent
        // left queued earlier in the test.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DianjinWebAcitivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DianjinWebAcitivity> c = Robolectric.buildActivity(DianjinWebAcitivity.class, intent).setup();
        final WebView web = findWebView(c.get().getWindow().getDecorView());
        // Returns only after the wall's WebView has loaded some URL, which setup alone does not
        // guarantee.
        PlatformTest.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return c.get();
    }

    @Test
    public void offerWallLoadsHomePageAndAnswersBridgeActions() throws Exception {
        DianjinWebAcitivity wall = openWall();
        WebView web = findWebView(wall.getWindow().getDecorView());
        // The home page is the web_url that the server sends when the session starts.
        assertEquals(server.base() + "/wall", shadowOf(web).getLastLoadedUrl());
        String posted = ((PostingWebViewShadow) Shadow.extract(web)).postedData;
        // Body is s=<32 lowercase hex>&p=app42, where app42 is the server's web_request_params:
        // "app" plus the secret id 42 given to initialize.
        assertTrue(posted, posted.matches("s=[0-9a-f]{32}&p=app42"));

        openBridge(web, 2, "", "showBalance");
        // Act 2 answers with the balance as a quoted string through the named callback.
        assertEquals("javascript:showBalance('0')", shadowOf(web).getLastLoadedUrl());
        // the encrypted bridge: 3DES with the app token, which is shorter than a 3DES key
        byte[] sealed = CryptoUtils.encrypt("{\"act\":2,\"data\":\"\",\"callback\":\"sealedBalance\"}".getBytes("UTF-8"),
                "token-42".getBytes("UTF-8"));
        // The same balance request through the encrypted host gets the same kind of answer.
        openPopup(web, "http://middle/?params=" + URLEncoder.encode(Base64Util.encode(sealed), "UTF-8"));
        assertEquals("javascript:sealedBalance('0')", shadowOf(web).getLastLoadedUrl());
        // A params value that is not valid percent-encoding must not throw; nothing else is
        // asserted.
        openPopup(web, "http://middle2/?params=%zz");
        // the plain bridge does not answer a page from another host
        web.loadUrl("http://other.example/page");
        openBridge(web, 2, "", "otherBalance");
        // The last load is still the other page, so no javascript callback was sent to it.
        assertEquals("http://other.example/page", shadowOf(web).getLastLoadedUrl());
        // Back on the wall host, so the bridge calls that follow are answered.
        web.loadUrl(server.base() + "/wall");

        openBridge(web, 1, "[{\"id\":101,\"identify\":\"com.example.notes\",\"version_code\":\"3\",\"is_open\":1}]", "refreshStatus");
        // Act 1 gives [{id,status}] for each listed app. This app has no download or install here,
        // so it gets status 0; in the next test a completed download gives 1 and an install gives
        // 2.
        assertEquals("javascript:refreshStatus('[{\"id\":101,\"status\":0}]')", shadowOf(web).getLastLoadedUrl());

        openBridge(web, 6, "", "");
        // Act 6 opens the download manager screen.
        assertEquals(DianJinDownloadManager.class.getName(),
                shadowOf(wall).getNextStartedActivity().getComponent().getClassName());

        // An unknown act must not throw; act 9 then finishes the wall.
        openBridge(web, 99, "", "x");
        openBridge(web, 9, "", "");
        assertTrue(wall.isFinishing());
    }

    @Test
    public void downloadFromWallCompletesAndPromptsInstall() throws Exception {
        DianjinWebAcitivity wall = openWall();
        WebView web = findWebView(wall.getWindow().getDecorView());
        // size 75736 is the length the server serves for id 102: 64 KiB plus 100 bytes per id,
        // 65536 + 10200.
        String info = "{\"id\":102,\"identify\":\"com.example.weather\",\"name\":\"Weather\",\"download_url\":\""
                + server.base() + "/apps/com.example.weather.apk\",\"version_code\":\"5\",\"size\":75736,\"adv_award\":30,\"is_open\":1}";
        openBridge(web, 3, info, "refreshStatus");
        openBridge(web, 3, info, "refreshStatus"); // a second tap while it downloads starts nothing more
        // Polls until the package's task is in the history and has reached COMPLETED.
        PlatformTest.idleUntil(() -> DownloadController.getInstance().findHistoryByPackage("com.example.weather") != null
                && DownloadController.getInstance().findHistoryByPackage("com.example.weather").state == ButtonState.COMPLETED);
        AppDownloadInfo done = DownloadController.getInstance().findHistoryByPackage("com.example.weather");
        assertNotNull(done);
        // The whole file was written, with not one byte more or less.
        assertEquals(64 * 1024 + 10200, new java.io.File(done.filePath).length());
        // A finished download starts an ACTION_VIEW intent to install the file.
        Intent install = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("javascript:refreshStatus('{\"id\":102,\"status\":1}')", shadowOf(web).getLastLoadedUrl());
        List<String> loads = ((PostingWebViewShadow) Shadow.extract(web)).loads;
        // the wall's own listener and the download request's one
        assertEquals(2, java.util.Collections.frequency(loads, "javascript:refreshStatus('{\"id\":102,\"status\":1}')"));
        // The installed callback is answered only later, once the package-added broadcast arrives,
        // with status 2.
        openBridge(web, 4, "{\"id\":102,\"identify\":\"com.example.weather\"}", "installed");

        // the download manager screen lists the completed task; edit mode turns its button into delete
        DianJinDownloadManager manager = Robolectric.buildActivity(DianJinDownloadManager.class).setup().get();
        // Group 1 of the adapter holds the completed task, and it is the only child there.
        assertEquals(1, DianJinDownloadManager.getAdapter(manager).getChildrenCount(1));
        DianJinDownloadManager.getEditButton(manager).performClick();
        // After the click the edit button reads 完成 ("done").
        assertEquals("完成", DianJinDownloadManager.getEditButton(manager).getText().toString());

        // the installed package is activated through the service's receiver; a second activation is refused
        final String[] result = new String[1];
        DianJinPlatform.setAppActiveListener(new AppActiveListener() {
            public void onSuccess(long award) { result[0] = "award " + award; }
            public void onError(int code, String message) { result[0] = "error " + code; }
        });
        // initialize started DianJinService, but Robolectric only records started services, so it
        // is created and started by hand here.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DianJinService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DianJinService.class, service).create().startCommand(0, 1);
        // Registers the package with Robolectric's package manager before the broadcast, so it
        // shows as installed, with publicSourceDir pointing at the downloaded file.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.weather";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.publicSourceDir = done.filePath;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather"));
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        PlatformTest.idleUntil(() -> result[0] != null);
        assertEquals("award 30", result[0]);
        assertEquals(ButtonState.INSTALLED, done.state);

        result[0] = null;
        // A second install and broadcast asks to activate the same app for the same secret id
        // again, and the server refuses that.
        DownloadController.getInstance().installApk(RuntimeEnvironment.getApplication(), done);
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        PlatformTest.idleUntil(() -> result[0] != null);
        assertEquals("error " + DianJinPlatform.DIANJIN_DUPLICATE_ACTIVATION, result[0]);
        // each bridge request is answered once, though the app was installed twice
        assertEquals(1, java.util.Collections.frequency(loads, "javascript:installed('{\"id\":102,\"status\":2}')"));

        // in edit mode the finished task's button deletes it and its file
        manager = Robolectric.buildActivity(DianJinDownloadManager.class).setup().get();
        // Edit mode is turned on again, on a new manager activity.
        DianJinDownloadManager.getEditButton(manager).performClick();
        DownloadListAdapter adapter = DianJinDownloadManager.getAdapter(manager);
        // Finds the row by object identity with done, within group 1.
        int row = 0;
        while (adapter.getChild(1, row) != done) row++;
        ((ItemView) adapter.getChildView(1, row, false, null, DianJinDownloadManager.getListView(manager))).getStateButton().performClick();
        // The delete removes the task from the history and removes its file from disk.
        assertEquals(null, DownloadController.getInstance().findHistoryByPackage("com.example.weather"));
        assertFalse(new java.io.File(done.filePath).exists());
    }

    @Test
    public void destoryDetachesTheFloatViewAndStopsDownloads() throws Exception {
        // The download comes from DownloadRulesTest's slow server, so it is still running when
        // destory is called.
        DownloadRulesTest.startSlowServer();
        WebView web = findWebView(openWall().getWindow().getDecorView());
        String url = "http://localhost:" + DownloadRulesTest.slow.getAddress().getPort() + "/destory";
        openBridge(web, 3, "{\"id\":103,\"identify\":\"com.example.destory\",\"name\":\"Destory\",\"download_url\":\""
                + url + "\",\"version_code\":\"1\",\"size\":" + DownloadRulesTest.SIZE + ",\"is_open\":1}", "refreshStatus");
        AppDownloadInfo task = DownloadController.getInstance().findDownloadingByUrl(url);
        // The partial download lives at the apk dir plus makeFileName plus .temp; once it has any
        // bytes, the download has started.
        final File temp = new File(StorageUtils.getApkDir(host) + task.makeFileName() + ".temp");
        PlatformTest.idleUntil(() -> temp.length() > 0);
        FloatView floatView = FloatView.getInstance(host.getApplicationContext());
        // While the download runs, the FloatView is attached to a parent; destory must detach it.
        assertNotNull(floatView.getParent());

        DianJinPlatform.destory(host);
        assertNull(floatView.getParent());
        // A condition that never holds makes idleUntil wait out its limit. The first wait lets the
        // stop take effect, and the second checks that the file no longer grows and stopped short
        // of SIZE.
        PlatformTest.idleUntil(() -> false, 300);
        long size = temp.length();
        PlatformTest.idleUntil(() -> false, 500);
        assertTrue(size < DownloadRulesTest.SIZE);
        assertEquals(size, temp.length());
        DownloadController.getInstance().removeTask(host, task, true); // a singleton: the next initialize would resume it
    }

    @Test
    public void wallScreenRecordsItsSessionForStatistics() throws Exception {
        DianJinPlatform.showOfferWall(host);
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<DianjinWebAcitivity> wall = Robolectric.buildActivity(DianjinWebAcitivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // The statistics handler on which session messages are queued.
        Handler stats = HandlerHolder.getHandler();
        wall.pause();
        ShadowLooper.idleMainLooper();
        // Pausing queues message 7; the resume below must remove it.
        assertTrue(stats.hasMessages(7));
        wall.resume(); // back within a second: the same session goes on
        ShadowLooper.idleMainLooper();
        assertFalse(stats.hasMessages(7));

        // ten seconds after a pause the records are written
        wall.pause();
        // Moves the main looper's clock ten seconds forward, so the delayed message runs and
        // writes the records to prefs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String records = PrefsStore.getPrefs().getString("pref.records.key", "");
        // The stored records hold a session entry with the current SessionTracker.sessionId and a
        // device object.
        assertTrue(records, records.contains("{\"type\":\"session\",\"session_id\":\"" + SessionTracker.sessionId + "\""));
        assertTrue(records, records.contains("\"device\":{"));
    }
}
