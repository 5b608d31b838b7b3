/*
 * Robolectric tests of DownloadController against a local HttpServer that streams a fixed 200 KB
 * file slowly, so a download can be paused, cancelled or counted while it runs. The URL path,
 * taken from each task's name, picks the server's behaviour: ranged by default, the whole file for
 * /norange, no length for /chunked, 404 for /missing. The handler records each path's Range header
 * and the peak number of requests in progress in static fields shared by all tests. Tests drive
 * the controller through startDownload, pauseDownload, the manager screen's buttons and package
 * broadcasts, then check task.state, the .temp file and the finished file against content().
 */
package com.norvania.dianjinweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.ButtonState;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.DownloadListAdapter;
import com.norvania.dianjinweb.downloadmanager.DianJinDownloadManager;
import com.norvania.dianjinweb.view.ItemView;
import com.norvania.dianjinweb.core.StorageUtils;
import com.norvania.dianjinweb.service.DianJinService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download rules against a slow file server, so that a download can be caught while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * 204800 bytes; sent 2048 at a time with 10 ms between pieces, a full download takes 100
     * pieces, at least a second.
     */
    static final int SIZE = 200 * 1024;
    /**
     * Created once and kept for every test in the JVM.
     */
    static HttpServer slow;
    /**
     * Requests currently inside the handler; most holds the highest value seen, reset in setUp.
     */
    static final AtomicInteger running = new AtomicInteger();
    static final AtomicInteger most = new AtomicInteger();
    /**
     * The last Range header per path; String.valueOf turns a missing header into "null".
     */
    static final Map<String, String> ranges = new ConcurrentHashMap<String, String>();

    Application app;
    Activity host;
    DownloadController ctrl;

    static byte[] content() {
        byte[] bytes = new byte[SIZE];
        // The pattern repeats every 251 bytes and 2048 = 8 * 251 + 40, so data written at an
        // offset shifted by whole pieces would not match.
        for (int i = 0; i < SIZE; i++) bytes[i] = (byte) (i % 251);
        return bytes;
    }

    /**
     * Serves {@link #content()} with Range in 2 KB pieces, 10 ms apart; /chunked sends no size,
     * /missing is not found.
     */
    static synchronized void startSlowServer() throws Exception {
        // Later calls return at once, so all tests share one server and one port.
        if (slow != null) return;
        // Port 0 lets the system choose a free port; task() reads it back from getAddress.
        slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Without an executor the JDK server would handle requests one at a time on its own
        // thread, and most could never go above 1.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.put(ex.getRequestURI().getPath(), String.valueOf(range));
            // Raises most to the new running count if it is higher.
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            try (OutputStream out = ex.getResponseBody()) {
                if (ex.getRequestURI().getPath().equals("/chunked")) {
                    // A length of 0 makes the JDK server send chunked output with no
                    // Content-Length; only 1 KB is sent before the body closes.
                    ex.sendResponseHeaders(200, 0);
                    out.write(content(), 0, 1024);
                    return;
                }
                if (ex.getRequestURI().getPath().equals("/missing")) {
                    // 404 with a declared 9-byte body.
                    ex.sendResponseHeaders(404, 9);
                    out.write("not found".getBytes());
                    return;
                }
                // /norange ignores Range and always sends the whole file
                boolean ranged = !ex.getRequestURI().getPath().equals("/norange");
                // For a header of the form bytes=N-, stripping non-digits leaves N, e.g.
                // bytes=51200- gives 51200; no header or /norange gives 0.
                int from = range == null || !ranged ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (ranged) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
                // 206 with the remaining length, e.g. from 51200 it sends 204800 - 51200 = 153600
                // bytes; /norange sends 200 with all 204800.
                ex.sendResponseHeaders(ranged ? 206 : 200, SIZE - from);
                for (int i = from; i < SIZE; i += 2048) {
                    out.write(content(), i, Math.min(2048, SIZE - i));
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the client went away: paused or cancelled
            } finally {
                // Runs on every exit, including a client disconnect, so running drops back to 0
                // once no download is connected.
                running.decrementAndGet();
            }
        });
        slow.start();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.get();
        startSlowServer();
        // Resets the peak so atMostTwoDownloadsRunAtOnce counts only its own requests.
        most.set(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        DianJinPlatform.initialize(host, 42, "token-42");
        ctrl = DownloadController.getInstance();
    }

    AppDownloadInfo task(String name) {
        AppDownloadInfo task = new AppDownloadInfo();
        task.packageName = "com.example." + name;
        task.name = name;
        // The path is the task name, which selects the server behaviour above.
        task.downloadUrl = "http://localhost:" + slow.getAddress().getPort() + "/" + name;
        return task;
    }

    File temp(AppDownloadInfo task) {
        // The partial file the download writes next to the final APK while it runs.
        return new File(StorageUtils.getApkDir(app) + task.makeFileName() + ".temp");
    }

    AppDownloadInfo startAndWait(final AppDownloadInfo task, final ButtonState state) throws Exception {
        ctrl.startDownload(app, task);
        // 20 s allows for the slow server; a timeout is caught by the assertEquals that follows.
        PlatformTest.idleUntil(() -> task.state == state, 20000);
        assertEquals(state, task.state);
        return task;
    }

    void startUntilHalfway(final AppDownloadInfo task) throws Exception {
        ctrl.startDownload(app, task);
        // Waits for more than SIZE / 8 = 25600 bytes on disk.
        PlatformTest.idleUntil(() -> temp(task).length() > SIZE / 8);
        // Still short of the full size, so the download is caught while running.
        assertTrue(temp(task).length() < SIZE);
    }

    void broadcast(String action, String packageName) throws Exception {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // The condition is true at once, so this only runs the main looper to let the broadcast's
        // receivers act.
        PlatformTest.idleUntil(() -> true);
    }

    @Test
    public void pauseKeepsTheTempFileAndResumeContinuesFromItsEnd() throws Exception {
        final AppDownloadInfo task = task("pausing");
        startUntilHalfway(task);
        ctrl.pauseDownload(app, task);
        // The handler has finished, meaning the client closed its connection.
        PlatformTest.idleUntil(() -> running.get() == 0);
        long kept = temp(task).length();
        // If any writer were still active, the length would grow during this pause.
        Thread.sleep(200);
        assertEquals(kept, temp(task).length());
        assertEquals(ButtonState.PAUSE, task.state);

        startAndWait(task, ButtonState.COMPLETED);
        // The resume asks for exactly the bytes missing after the kept length.
        assertEquals("bytes=" + kept + "-", ranges.get("/pausing"));
        assertArrayEquals(content(), Files.readAllBytes(new File(task.filePath).toPath()));

        // a server that ignores Range sends the whole file again: it is written from the start
        final AppDownloadInfo whole = task("norange");
        startUntilHalfway(whole);
        ctrl.pauseDownload(app, whole);
        PlatformTest.idleUntil(() -> running.get() == 0);
        startAndWait(whole, ButtonState.COMPLETED);
        // An append onto the kept part would make the file longer than SIZE and fail this
        // comparison.
        assertArrayEquals(content(), Files.readAllBytes(new File(whole.filePath).toPath()));
    }

    @Test
    public void notificationOpensTheManagerScreenWhoseButtonsPauseContinueAndCancel() throws Exception {
        final AppDownloadInfo task = task("onscreen");
        startUntilHalfway(task);
        // The progress notification is posted with the id app.getPackageName().hashCode().
        Notification shown = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(app.getPackageName().hashCode());
        // The intent saved in the notification's PendingIntent opens the manager screen.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        DianJinDownloadManager manager = Robolectric.buildActivity(DianJinDownloadManager.class, open).setup().get();
        DownloadListAdapter adapter = DianJinDownloadManager.getAdapter(manager);
        int row = 0;
        while (adapter.getChild(0, row) != task) row++;
        // A null convertView makes the adapter build a new item view.
        ItemView item = (ItemView) adapter.getChildView(0, row, false, null, DianJinDownloadManager.getListView(manager));

        item.getStateButton().performClick();
        assertEquals(ButtonState.PAUSE, task.state);
        // Waits for the paused request to end so the continue starts a new ranged request.
        PlatformTest.idleUntil(() -> running.get() == 0);
        item.getStateButton().performClick();
        assertEquals(ButtonState.DOWNLOADING, task.state);

        // After the edit button is pressed, rebinding the same item as convertView gives its state
        // button the cancel action.
        DianJinDownloadManager.getEditButton(manager).performClick();
        adapter.getChildView(0, row, false, item, DianJinDownloadManager.getListView(manager));
        item.getStateButton().performClick();
        // Cancelling must delete the partial file and close the connection.
        PlatformTest.idleUntil(() -> !temp(task).exists() && running.get() == 0);
        // A cancelled task leaves the downloading list.
        assertNull(ctrl.findDownloadingByUrl(task.downloadUrl));
        assertTrue(!temp(task).exists());
        assertEquals(ButtonState.DISPLAY, task.state);
    }

    @Test
    public void atMostTwoDownloadsRunAtOnce() throws Exception {
        final AppDownloadInfo[] tasks = { task("first"), task("second"), task("third") };
        for (AppDownloadInfo task : tasks) ctrl.startDownload(app, task);
        PlatformTest.idleUntil(() -> tasks[0].state == ButtonState.COMPLETED && tasks[1].state == ButtonState.COMPLETED
                && tasks[2].state == ButtonState.COMPLETED, 20000);
        // Each of the three files must be complete.
        for (AppDownloadInfo task : tasks) assertEquals(SIZE, new File(task.filePath).length());
        // Exactly 2 shows both that the limit holds and that two downloads did overlap.
        assertEquals(2, most.get());
    }

    @Test
    public void errorCodesReachTheTask() throws Exception {
        AppDownloadInfo unknownSize = task("chunked");
        assertEquals(2, startAndWait(unknownSize, ButtonState.FAILED).errorCode);
        assertEquals(1, startAndWait(task("missing"), ButtonState.FAILED).errorCode);

        // The data directory reports 10 blocks of which 1 is free and 1 available.
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 10, 1, 1);
        assertEquals(4, startAndWait(task("nospace"), ButtonState.FAILED).errorCode);
        TestServer.get();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected so the next start fails for lack of a connection.
        for (android.net.NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        }
        // The error code recorded when no network is connected.
        assertEquals(6, startAndWait(task("offline"), ButtonState.FAILED).errorCode);
    }

    @Test
    public void packageEventsKeepTheHistoryRight() throws Exception {
        AppDownloadInfo task = startAndWait(task("kept"), ButtonState.COMPLETED);
        // The service is created and started before the package broadcasts are sent.
        Robolectric.buildService(DianJinService.class).create().startCommand(0, 1);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = task.packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        // The installed package points at the downloaded APK.
        pkg.applicationInfo.publicSourceDir = task.filePath;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        broadcast(Intent.ACTION_PACKAGE_ADDED, task.packageName);
        assertEquals(ButtonState.INSTALLED, task.state);

        // an update sends removed, added, replaced: it ends installed
        broadcast(Intent.ACTION_PACKAGE_REMOVED, task.packageName);
        // The downloaded file is still there, so the task falls back to COMPLETED.
        assertEquals(ButtonState.COMPLETED, task.state);
        broadcast(Intent.ACTION_PACKAGE_ADDED, task.packageName);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, task.packageName);
        assertEquals(ButtonState.INSTALLED, task.state);

        // removed with its file gone: it can be downloaded again
        new File(task.filePath).delete();
        broadcast(Intent.ACTION_PACKAGE_REMOVED, task.packageName);
        // With no file left, the task returns to its initial state.
        assertEquals(ButtonState.DISPLAY, task.state);
    }

    @Test
    public void listsAreRestoredByTheNextInitialize() throws Exception {
        startAndWait(task("done"), ButtonState.COMPLETED);
        AppDownloadInfo paused = task("paused");
        startUntilHalfway(paused);
        ctrl.pauseDownload(app, paused);
        PlatformTest.idleUntil(() -> running.get() == 0);

        // a new process: the controller starts empty and loads the saved lists
        java.lang.reflect.Field instance = DownloadController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static singleton so the next getInstance starts with empty lists.
        instance.set(null, null);
        DianJinPlatform.initialize(host, 42, "token-42");
        // Loading is asynchronous; isLoaded signals that the saved lists have been read.
        PlatformTest.idleUntil(() -> DownloadController.getInstance().isLoaded());
        DownloadController restored = DownloadController.getInstance();
        assertEquals(ButtonState.COMPLETED, restored.findHistoryByPackage("com.example.done").state);
        // The paused task comes back into the downloading list, still paused.
        assertEquals(ButtonState.PAUSE, restored.findDownloadingByUrl(paused.downloadUrl).state);
    }
}
