/*
 * Tests DianJinPlatform.initialize and requestChannelEnable against the AdServer from TestServer,
 * judging which requests were made by the codes in the server's log. It also holds idleUntil, the
 * polling helper the other test classes here use to wait for background threads and main-looper
 * posts. One test follows the config from the first answer, through a fresh SdkCore reading the
 * saved channel id, to the theme pack being fetched and then unzipped; the other swaps in a new
 * server mid-run and checks the order of requests that renews the session.
 */
package com.norvania.dianjinweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.norvania.dianjinweb.core.DownloadManager;
import com.norvania.dianjinweb.core.SdkCore;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.StorageUtils;
import com.norvania.dianjinweb.core.ThemeColors;
import com.norvania.dianjinweb.listener.ChannelListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /**
     * Waits up to 10 s.
     */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        idleUntil(done, 10000);
    }

    /**
     * Polls done, running pending main-looper tasks and sleeping 20 ms between checks; reaching
     * the deadline does not fail, callers assert afterwards, and one more idle runs anything
     * posted after the last check.
     */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void initializeObtainsSessionAndChannel() throws Exception {
        AdServer server = TestServer.get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // earlier tests leave delayed downloads whose main-looper posts Robolectric dropped; they would hold the theme url
        DownloadManager.getInstance().cancel(activity);
        DianJinPlatform.initialize(activity, 42, "token-42");
        final Boolean[] shown = new Boolean[1];
        DianJinPlatform.requestChannelEnable(activity, new ChannelListener() {
            public void onSuccess(boolean isH5Channel) { shown[0] = isH5Channel; }
            // onError stores FALSE so a failure ends the wait and is caught by the assertEquals.
            public void onError(int errorCode, String message) { shown[0] = Boolean.FALSE; }
        });
        // Waits both for the listener's answer and for a 2009 request in the server log.
        idleUntil(() -> shown[0] != null && server.log.contains("2009"));
        assertEquals(Boolean.TRUE, shown[0]);
        assertNotNull(ServiceLocator.getSdkCore().getWebUrl());
        assertTrue(server.log.toString(), server.log.contains("2025"));
        // after a restart the channel id is read back from the saved config
        java.lang.reflect.Constructor<SdkCore> restarted = SdkCore.class.getDeclaredConstructor();
        restarted.setAccessible(true);
        assertEquals(1001, restarted.newInstance().getChannelId(activity));

        // the theme pack is downloaded at the first config and unzipped at the next one, whose colours stay
        final String apkDir = StorageUtils.getDefaultApkDir(activity);
        // Waits until the theme archive has been written.
        idleUntil(() -> new File(apkDir + "7.zip").length() > 0);
        // Until the pack is unzipped, the selected accent stays the default one.
        assertEquals(ThemeColors.Palette.accentColor, ThemeColors.Palette.selectedAccentColor);
        DianJinPlatform.initialize(activity, 42, "token-42");
        // The second initialize unzips the archive into the directory named 7.
        idleUntil(() -> new File(apkDir + "7").isDirectory());
        assertTrue(new File(apkDir + "7").list().length > 0);
        assertEquals(Color.parseColor("#1B5E20"), ThemeColors.Palette.selectedAccentColor);
    }

    @Test
    public void sessionIsRenewedWithANewServersKey() throws Exception {
        AdServer first = TestServer.get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DianJinPlatform.initialize(activity, 42, "token-42");
        idleUntil(() -> first.log.contains("2009"));
        // a new server has a new key and knows no session: 1001 with its key, then a session
        first.stop();
        AdServer server = TestServer.restart();
        final Object[] result = new Object[1];
        DianJinPlatform.requestChannelEnable(activity, new ChannelListener() {
            public void onSuccess(boolean isH5Channel) { result[0] = isH5Channel; }
            public void onError(int errorCode, String message) { result[0] = errorCode; }
        });
        // onError stores the code, so both answers end the wait.
        idleUntil(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        String log = String.join(",", server.log);
        // Two consecutive 2001 entries must come before a 2027, with any other codes around them.
        assertTrue(log, log.matches("(\\d+,)*2001,2001,(\\d+,)*2027(,\\d+)*"));
        // the lost session's 2027 and the answered one: an answer ends the retries
        assertEquals(log, 2, Collections.frequency(server.log, "2027"));
    }
}
