/*
 * Runs HostActivity under Robolectric against a local AdServer. It waits until the SDK has
 * answered the channel request and shown both banners, then prints the server's request log, the
 * SDK's web URL, the channel result, banner visibility and whether the float view is attached, and
 * saves a PNG of the window. Every wait has a time limit. If the SDK never answers, the run does
 * not fail; after about 17 seconds it prints whatever state it reached.
 */
package com.norvania.dianjinweb.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.view.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

import adserver.AdServer;

/**
 * Starts the example host under Robolectric against the stand-in ad server, prints what the SDK
 * did and saves a screenshot to target/example-host.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(0);
        // Points the JVM-wide HTTP proxy properties at the port reported by the ad server, so HTTP
        // clients that honour them send the SDK's requests there.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Gives the data directory a size of 100000 blocks, with 50000 free and 50000 available,
        // so storage queries made by the SDK get nonzero values.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);

        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        long end = System.currentTimeMillis() + 15000;
        // Idles the main looper every 50 ms for up to 15 s, until the channel callback has set
        // channelResult and both banners are VISIBLE. Results posted to the main thread are
        // delivered only when the looper is idled.
        while (System.currentTimeMillis() < end && (host.channelResult == null
                || host.banner.getVisibility() != View.VISIBLE || host.miniBanner.getVisibility() != View.VISIBLE)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // the banners show their first ads; let the banner images arrive
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        System.out.println("Requests to the ad server: " + server.log);
        System.out.println("Session home page: " + ServiceLocator.getSdkCore().getWebUrl());
        System.out.println("Channel: " + host.channelResult);
        System.out.println("Banner shown: " + (host.banner.getVisibility() == View.VISIBLE)
                + ", mini banner shown: " + (host.miniBanner.getVisibility() == View.VISIBLE));
        System.out.println("Float view attached: " + (FloatView.getInstance(RuntimeEnvironment.getApplication()).getParent() != null));

        View root = host.getWindow().getDecorView();
        // createBitmap needs the decor view to have a nonzero laid-out size, and NATIVE graphics
        // mode makes the drawn pixels real. The target directory must already exist or the stream
        // constructor throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/example-host.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/example-host.png");
        server.stop();
    }
}
