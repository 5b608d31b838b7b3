/*
 * Robolectric tests of the banners, the float view, the image cache and the network error path,
 * all against the AdServer from TestServer. Banner tests count the "2024" and "2023" entries in
 * the server's request log to see what was fetched. They advance the main looper by a banner's
 * turn length, and read which ad shows by clicking it and checking the url extra of the activity
 * it starts. Tests that stop the server restart it in finally, so later tests still find it.
 */
package com.norvania.dianjinweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.view.animation.Animation;

import com.norvania.dianjinweb.banner.DianJinBanner;
import com.norvania.dianjinweb.banner.DianJinBannerView;
import com.norvania.dianjinweb.banner.DianJinMiniBanner;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.InstalledAppManager;
import com.norvania.dianjinweb.example.HostActivity;
import com.norvania.dianjinweb.listener.ChannelListener;
import com.norvania.dianjinweb.view.FloatView;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannersShowAdsAndOpenTheirDetailPage() throws Exception {
        AdServer server = TestServer.get();
        InstalledAppManager.getInstance().clear(); // a singleton: earlier tests installed apps in it
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        final DianJinBanner banner = host.banner;
        final DianJinMiniBanner mini = host.miniBanner;
        // Waits until both log entries have been seen and the mini banner shows. The next wait has
        // a condition that never holds, so it simply gives the banner images 1000 ms to arrive.
        PlatformTest.idleUntil(() -> server.log.contains("2024") && server.log.contains("2023")
                && mini.getVisibility() == View.VISIBLE);
        PlatformTest.idleUntil(() -> false, 1000);

        mini.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(DianjinWebAcitivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(server.base() + "/wall?id=101", detail.getStringExtra("url"));

        assertEquals(View.VISIBLE, banner.getVisibility());
        // The close button is found as the ImageView child that is not the ad image; clicking it
        // must hide the whole banner.
        DianJinBannerView shown = (DianJinBannerView) banner.mViewSwitcher.getCurrentView();
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (shown.getChildAt(i) instanceof ImageView && shown.getChildAt(i) != shown.mADImageView) {
                shown.getChildAt(i).performClick(); // the close button
            }
        }
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Each call consumes the next started intent, so a click that starts nothing returns null.
     */
    static String clickedUrl(HostActivity host, DianJinBanner banner) {
        banner.performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        return detail == null ? null : detail.getStringExtra("url");
    }

    /** Lets the banner's next turn come and waits until its image shows. */
    static String nextAd(final HostActivity host, final DianJinBanner banner) throws Exception {
        final String before = clickedUrl(host, banner);
        // Advances the main looper by one turn, then keeps clicking until the url differs from
        // before. This requires the next ad to differ from the current one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(banner.mDuration));
        PlatformTest.idleUntil(() -> !Objects.equals(before, clickedUrl(host, banner)));
        return clickedUrl(host, banner);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ViewSwitcherShadow.class)
    public void bannerSkipsInstalledAppsReplaysItsAdsAndRefetchesAfterAMinute() throws Exception {
        AdServer server = TestServer.get();
        // With the puzzle app installed, the two ads 101 and 102 show in turn. Replaying the round
        // does not fetch again, so "2024" appears once in the log.
        install("com.example.puzzle");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        DianJinBanner banner = host.banner;
        PlatformTest.idleUntil(() -> server.log.contains("2024"));
        String detail = server.base() + "/wall?id=";
        // a fresh list starts at its first uninstalled ad
        PlatformTest.idleUntil(() -> clickedUrl(host, banner) != null);
        assertEquals(Arrays.asList(detail + 101, detail + 102, detail + 101, detail + 102),
                Arrays.asList(clickedUrl(host, banner), nextAd(host, banner), nextAd(host, banner), nextAd(host, banner)));
        assertEquals(1, Collections.frequency(server.log, "2024"));

        // a round longer than a minute fetches the ads again at its last ad
        banner.setBannerInterval(61000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        PlatformTest.idleUntil(() -> Collections.frequency(server.log, "2024") == 2);
        assertEquals(2, Collections.frequency(server.log, "2024"));

        Set<Animation> animations = new HashSet<Animation>();
        // Each animation type must install its own in-animation object; four distinct ones are
        // expected.
        for (DianJinBanner.AnimationType type : DianJinBanner.AnimationType.values()) {
            banner.setAnimationType(type);
            animations.add(banner.mViewSwitcher.getInAnimation());
        }
        assertEquals(4, animations.size());
    }

    static void install(String packageName) throws Exception {
        InstalledAppManager.getInstance().clear(); // a singleton: earlier tests installed apps in it
        // Clearing empties only the InstalledAppManager singleton. The shadow package manager
        // keeps packages installed earlier in the same test, so three calls leave three apps
        // installed. publicSourceDir points at an existing temp file.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.publicSourceDir = File.createTempFile("app", ".apk").getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannersWithEveryAdInstalledAskOnceAndWait() throws Exception {
        AdServer server = TestServer.get();
        for (String app : new String[] { "notes", "weather", "puzzle" }) {
            install("com.example." + app);
        }
        // Counts are taken before the activity starts, so only this activity's requests are
        // compared.
        int ads = Collections.frequency(server.log, "2024"), recommends = Collections.frequency(server.log, "2023");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        PlatformTest.idleUntil(() -> Collections.frequency(server.log, "2023") > recommends
                && Collections.frequency(server.log, "2024") > ads);
        // Three more turns must not ask again. Each count rises by exactly one, showing that with
        // every ad installed the banners wait instead of re-requesting.
        for (int turn = 0; turn < 3; turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(host.banner.mDuration));
            PlatformTest.idleUntil(() -> false, 300);
        }
        assertEquals(server.log.toString(), ads + 1, Collections.frequency(server.log, "2024"));
        assertEquals(recommends + 1, Collections.frequency(server.log, "2023"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void miniBannerShowsTheFirstAdOfARefetchedList() throws Exception {
        AdServer server = TestServer.get();
        install("com.example.puzzle");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        final DianJinMiniBanner mini = host.miniBanner;
        // A 61000 ms interval makes each turn longer than a minute. After the second turn the list
        // is fetched again, and the mini banner starts over at 101 instead of continuing.
        mini.setBannerInterval(61000);
        PlatformTest.idleUntil(() -> mini.getVisibility() == View.VISIBLE);
        String detail = server.base() + "/wall?id=";
        mini.performClick();
        assertEquals(detail + 101, shadowOf(host).getNextStartedActivity().getStringExtra("url"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        mini.performClick();
        assertEquals(detail + 102, shadowOf(host).getNextStartedActivity().getStringExtra("url"));
        // a round over a minute fetches the list again; it starts on the view that shows
        final int recommends = Collections.frequency(server.log, "2023");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        PlatformTest.idleUntil(() -> Collections.frequency(server.log, "2023") > recommends && mini.getVisibility() == View.VISIBLE);
        mini.performClick();
        assertEquals(detail + 101, shadowOf(host).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void imagesAreCachedInTheImageFolder() throws Exception {
        AdServer server = TestServer.get();
        ImageLoader.getInstance().init(RuntimeEnvironment.getApplication(), "/.dianjin/image/");
        String url = server.base() + "/img/icon-101.png";
        // The first load downloads the image. With the server stopped, the second load must come
        // from the folder given to init.
        assertNotNull(ImageLoader.getInstance().load(url, true));
        server.stop();
        try {
            assertNotNull(ImageLoader.getInstance().load(url, true));
        } finally {
            TestServer.restart();
        }
    }

    @Test
    public void floatViewAttachesHidesSnapsAndOpensTheWall() throws Exception {
        FloatView.instance = null; // a singleton: a fresh one for this test's application
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DianJinPlatform.initialize(host, 42, "token-42");
        final FloatView floatView = FloatView.getInstance(host.getApplicationContext());
        Context context = floatView.getContext();
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(context, Activity.class);
        // The task list holds this same RunningTaskInfo, so changing its topActivity later changes
        // what the float view sees without another setTasks call.
        shadowOf(activities).setTasks(Collections.singletonList(top));
        assertNotNull(floatView.getParent());
        DianJinPlatform.hideFloatView(host);
        assertFalse(FloatView.isEnabled(floatView));
        DianJinPlatform.showFloatView(host);
        assertTrue(FloatView.isEnabled(floatView));

        // shown while the app is in front, hidden while an SDK screen is on top
        PlatformTest.idleUntil(() -> false, 1500);
        assertEquals(View.VISIBLE, floatView.getVisibility());
        top.topActivity = new ComponentName(context, DianjinWebAcitivity.class);
        PlatformTest.idleUntil(() -> floatView.getVisibility() == View.GONE, 3000);
        assertEquals(View.GONE, floatView.getVisibility());

        // a drag released right of the middle snaps to the right edge; a tap opens the wall
        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        floatView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floatView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width * 0.6f, 200, 0));
        floatView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width * 0.6f, 200, 0));
        // Released at 0.6 of the width, right of the middle, the saved x is the full width and no
        // activity starts. The tap at x 10 then saves 0 and opens DianjinWebAcitivity.
        assertEquals(width, context.getSharedPreferences("floatview", Context.MODE_PRIVATE).getInt("position_x", -1));
        assertEquals(null, shadowOf((Application) context.getApplicationContext()).getNextStartedActivity());
        floatView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floatView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(0, context.getSharedPreferences("floatview", Context.MODE_PRIVATE).getInt("position_x", -1));
        assertEquals(DianjinWebAcitivity.class.getName(),
                shadowOf((Application) context.getApplicationContext()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerGivesTheNetworkCode() throws Exception {
        TestServer.get().stop();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            DianJinPlatform.initialize(host, 43, "token-43");
            final Integer[] code = new Integer[1];
            DianJinPlatform.requestChannelEnable(host, new ChannelListener() {
                // 1000 marks an unexpected success, so it cannot be mistaken for null or for an
                // error code.
                public void onSuccess(boolean shown) { code[0] = 1000; }
                public void onError(int errorCode, String message) { code[0] = errorCode; }
            });
            PlatformTest.idleUntil(() -> code[0] != null, 30000);
            // With the server stopped, the channel request must fail with -99 within 30 seconds.
            assertEquals(Integer.valueOf(-99), code[0]);
        } finally {
            TestServer.restart();
        }
    }
}
