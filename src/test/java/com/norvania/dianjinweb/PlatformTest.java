package com.norvania.dianjinweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.listener.ChannelListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        idleUntil(done, 10000);
    }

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
        DianJinPlatform.initialize(activity, 42, "token-42");
        final Boolean[] shown = new Boolean[1];
        DianJinPlatform.requestChannelEnable(activity, new ChannelListener() {
            public void onSuccess(boolean isH5Channel) { shown[0] = isH5Channel; }
            public void onError(int errorCode, String message) { shown[0] = Boolean.FALSE; }
        });
        idleUntil(() -> shown[0] != null && server.log.contains("2009"));
        assertEquals(Boolean.TRUE, shown[0]);
        assertNotNull(ServiceLocator.getSdkCore().getCustomData());
        assertTrue(server.log.toString(), server.log.contains("2025"));
    }
}
