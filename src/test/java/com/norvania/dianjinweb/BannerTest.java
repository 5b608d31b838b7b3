package com.norvania.dianjinweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.norvania.dianjinweb.banner.DianJinBanner;
import com.norvania.dianjinweb.banner.DianJinMiniBanner;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.example.HostActivity;
import com.norvania.dianjinweb.listener.ChannelListener;
import com.norvania.dianjinweb.view.FloatView;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannersShowAdsAndOpenTheirDetailPage() throws Exception {
        AdServer server = TestServer.get();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        final DianJinBanner banner = host.banner;
        final DianJinMiniBanner mini = host.miniBanner;
        PlatformTest.idleUntil(() -> server.log.contains("2024") && server.log.contains("2023")
                && mini.getVisibility() == View.VISIBLE);
        PlatformTest.idleUntil(() -> false, 1000);

        mini.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(DianjinWebAcitivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(server.base() + "/wall?id=101", detail.getStringExtra("url"));

        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.stopBanner();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void imagesAreCachedInTheImageFolder() throws Exception {
        AdServer server = TestServer.get();
        ImageLoader.getInstance().init(RuntimeEnvironment.getApplication(), "/.dianjin/image/");
        String url = server.base() + "/img/icon-101.png";
        assertNotNull(ImageLoader.getInstance().load(url, true));
        server.stop();
        try {
            assertNotNull(ImageLoader.getInstance().load(url, true));
        } finally {
            TestServer.restart();
        }
    }

    @Test
    public void floatViewAttachesAtInitializeAndHides() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DianJinPlatform.initialize(host, 42, "token-42");
        FloatView floatView = FloatView.getInstance(host.getApplicationContext());
        assertNotNull(floatView.getParent());
        DianJinPlatform.hideFloatView(host);
        assertFalse(FloatView.isEnabled(floatView));
        DianJinPlatform.showFloatView(host);
        assertTrue(FloatView.isEnabled(floatView));
    }

    @Test
    public void unreachableServerGivesTheNetworkCode() throws Exception {
        TestServer.get().stop();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            DianJinPlatform.initialize(host, 43, "token-43");
            final Integer[] code = new Integer[1];
            DianJinPlatform.requestChannelEnable(host, new ChannelListener() {
                public void onSuccess(boolean shown) { code[0] = 1000; }
                public void onError(int errorCode, String message) { code[0] = errorCode; }
            });
            PlatformTest.idleUntil(() -> code[0] != null, 30000);
            assertEquals(Integer.valueOf(-99), code[0]);
        } finally {
            TestServer.restart();
        }
    }
}
