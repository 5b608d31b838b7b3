/*
 * Robolectric tests for the core rules: the task queue's limit, order and cancelling, JSON
 * field-name mapping, MD5 hex output, the MAC lookup's handling of Wi-Fi, and how SessionTracker
 * splits sessions by the gap between a pause and the next resume. Each test builds its own queue
 * or activity. The MAC and session tests call DianJinStatistics.init before touching DeviceInfo2,
 * PrefsStore or SessionTracker. Background work is awaited with PlatformTest.idleUntil, which runs
 * the main looper between polls so results posted there are delivered before the assertions.
 */
package com.norvania.dianjinweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.norvania.dianjinweb.core.AdBanner;
import com.norvania.dianjinweb.core.AppInfo;
import com.norvania.dianjinweb.core.AsyncTaskQueue;
import com.norvania.dianjinweb.core.DeviceInfo2;
import com.norvania.dianjinweb.core.DianJinStatistics;
import com.norvania.dianjinweb.core.JsonParser;
import com.norvania.dianjinweb.core.Md5Util;
import com.norvania.dianjinweb.core.PrefsStore;
import com.norvania.dianjinweb.core.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void queueRunsAtMostTheLimitAndStartsPendingInOrder() throws Exception {
        // Every doWork blocks on this latch, so the first two tasks hold both slots until
        // countDown and the rest stay pending long enough to be inspected.
        final CountDownLatch release = new CountDownLatch(1);
        // Synchronized because doWork adds to it from the queue's worker threads while the test
        // thread reads it.
        final List<Object> started = Collections.synchronizedList(new ArrayList<Object>());
        final List<Object> results = new ArrayList<Object>();
        // A limit of 2 running tasks; the rest wait in the order they were enqueued.
        AsyncTaskQueue queue = new AsyncTaskQueue(2) {
            public Object doWork(Object... args) {
                started.add(args[0]);
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return null;
                }
                return args[0];
            }

            public void onResult(Object result, String key) {
                results.add(result);
            }
        };
        // Each key is passed both as the task key and as the single argument, so doWork's args[0]
        // is the key itself.
        for (String key : new String[] { "a", "b", "c", "d", "e" }) {
            queue.enqueue(key, key);
        }
        // Waits until a and b occupy both slots, leaving c, d and e pending.
        PlatformTest.idleUntil(() -> started.size() == 2);
        assertTrue(queue.isWaiting("c"));
        // Positions count from zero among pending tasks: c is 0, d is 1, e is 2.
        assertEquals(1, queue.getQueuePosition("d"));
        queue.removePending("d");
        assertFalse(queue.hasTask("d"));
        // After d is removed, e moves up from 2 to 1.
        assertEquals(1, queue.getQueuePosition("e"));
        release.countDown();
        // Four results are expected, a, b, c and e, since the removed d never runs.
        PlatformTest.idleUntil(() -> results.size() == 4);
        // c and e can only start after a and b give up their slots, so they follow them in the
        // start order.
        assertTrue(started.indexOf("c") >= 2 && started.indexOf("e") >= 2);
        assertFalse(started.contains("d"));
        // A finished task is no longer known to the queue.
        assertFalse(queue.hasTask("e"));
    }

    @Test
    public void cancelInterruptsRunningTask() throws Exception {
        final List<Object> results = new ArrayList<Object>();
        AsyncTaskQueue queue = new AsyncTaskQueue() {
            public Object doWork(Object... args) {
                try {
                    // Nothing counts this latch down, so only an interrupt ends the wait early;
                    // otherwise "done" comes after 5 s, too late for the assertion.
                    new CountDownLatch(1).await(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return "interrupted";
                }
                return "done";
            }

            public void onResult(Object result, String key) {
                results.add(result);
            }
        };
        queue.enqueue("k");
        assertTrue(queue.hasTask("k"));
        // The condition is never true, so this just idles for about 200 ms to let the task reach
        // its wait before it is cancelled.
        PlatformTest.idleUntil(() -> false, 200);
        queue.cancelTasks("k");
        // onResult is still called for a cancelled task, carrying whatever doWork returned after
        // the interrupt.
        PlatformTest.idleUntil(() -> !results.isEmpty());
        assertEquals("interrupted", results.get(0));
        assertFalse(queue.hasTask("k"));
    }

    @Test
    public void jsonNamesMapBothWays() {
        // The anonymous TypeResolver subclass carries the full List<AdBanner> type, which a plain
        // class literal could not.
        List<AdBanner> banners = JsonParser.fromJson("[{\"banner\":\"b.png\",\"detail_url\":\"d\",\"app_key\":\"com.a\"}]",
                new JsonParser.TypeResolver<List<AdBanner>>() {
                }.getType());
        assertEquals("d", banners.get(0).detailUrl);
        assertEquals("com.a", banners.get(0).appKey);
        // Serialising goes back to the JSON name, detail_url, not the field name.
        assertTrue(JsonParser.toJson(banners.get(0)).contains("\"detail_url\":\"d\""));
        // an app without a size downloads with size 0
        assertEquals(0, AppInfo.toDownloadInfo(JsonParser.fromJson("{\"id\":5}", AppInfo.class)).appSize);
    }

    @Test
    public void md5KeepsTwoDigitsABytes() {
        // The expected digest contains bytes below 0x10, so it matches only if every byte is
        // written as two hex digits, 32 characters in all.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(new byte[0]));
    }

    @Test
    public void macLookupLeavesWifiAsItWas() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DianJinStatistics.init(activity, "42", "channel");
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off and no MAC in the connection info, the lookup can only find an address by
        // switching Wi-Fi on.
        wifi.setWifiEnabled(false);
        shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // without the right to change Wi-Fi it is not switched on
        app.grantPermissions("android.permission.ACCESS_WIFI_STATE");
        app.denyPermissions("android.permission.CHANGE_WIFI_STATE");
        // The failed lookup gives an empty string here, not null.
        assertEquals("", DeviceInfo2.getMacAddress());
        assertFalse(wifi.isWifiEnabled());
        // with it, Wi-Fi is switched off again when no address comes
        app.grantPermissions("android.permission.CHANGE_WIFI_STATE");
        // TextUtils.isEmpty accepts both null and "", so either result passes.
        assertTrue(TextUtils.isEmpty(DeviceInfo2.getMacAddress()));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void sessionTrackerStartsNewSessionOnlyAfterThirtySeconds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DianJinStatistics.init(activity, "42", "channel");
        long now = System.currentTimeMillis();
        // Last run started 100 s ago and paused 40 s ago; the 40 s gap exceeds 30 s, so message 2
        // closes the old session with duration (100000 - 40000) / 1000 = 60.
        PrefsStore.setStartTime(activity, now - 100000);
        PrefsStore.setEndTime(activity, now - 40000);
        // A known id lets the closed session be found in the stored records.
        SessionTracker.sessionId = "old";
        SessionTracker.handleMessage(Message.obtain(null, 2, activity));
        // The records under pref.records.key are read only after message 6, which must have
        // written the closed session there.
        SessionTracker.handleMessage(Message.obtain(null, 6));
        String records = PrefsStore.getPrefs().getString("pref.records.key", "");
        assertTrue(records, records.contains("\"session_id\":\"old\",\"duration\":60"));
        assertTrue(records, records.contains("\"type\":\"session\""));
        // The id of the session opened by that resume, compared against below.
        String session = SessionTracker.sessionId;

        // resumed 10 s after a pause: same session

        PrefsStore.setStartTime(activity, now - 10300);
        // The pause ended 10000 ms ago, under 30000, so message 2 keeps the current session id.
        PrefsStore.setEndTime(activity, now - 10000);
        SessionTracker.handleMessage(Message.obtain(null, 2, activity));
        assertEquals(session, SessionTracker.sessionId);

        // after 30 s a new session; a run under 500 ms counts as -1 s
        PrefsStore.setStartTime(activity, now - 31300);
        // The run lasted 31300 - 31000 = 300 ms, under 500, so its duration is stored as -1; the
        // 31 s gap opens a new session.
        PrefsStore.setEndTime(activity, now - 31000);
        SessionTracker.handleMessage(Message.obtain(null, 2, activity));
        SessionTracker.handleMessage(Message.obtain(null, 6));
        assertTrue(PrefsStore.getPrefs().getString("pref.records.key", "").contains("\"duration\":-1"));

        // flushes while the app is in the background count launches
        SessionTracker.handleMessage(Message.obtain(null, 3, activity));
        SessionTracker.handleMessage(Message.obtain(null, 1));
        SessionTracker.handleMessage(Message.obtain(null, 1));
        assertEquals(2, SessionTracker.launchCount);
    }
}
