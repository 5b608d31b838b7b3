/*
 * Calls the SDK as an app would. onCreate initializes the platform, registers an activation
 * listener and a channel listener, then builds a vertical layout holding a title, an offer-wall
 * button and both banner views. The listeners only store their outcome as text in public fields,
 * and the banners are kept in fields, so tests can poll them from outside. onDestroy hands the
 * activity back to the SDK before the system tears it down.
 */
package com.norvania.dianjinweb.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.DianJinPlatform;
import com.norvania.dianjinweb.banner.DianJinBanner;
import com.norvania.dianjinweb.banner.DianJinMiniBanner;
import com.norvania.dianjinweb.listener.AppActiveListener;
import com.norvania.dianjinweb.listener.ChannelListener;

/**
 * An example host app: it calls the SDK as an app would.
 */
public class HostActivity extends Activity {
    /**
     * Stays null until the channel listener answers with either outcome; ExampleHostRun polls it
     * for null to learn that the request has finished.
     */
    public String channelResult;
    public String activationResult;
    public DianJinBanner banner;
    public DianJinMiniBanner miniBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DianJinPlatform.initialize(this, 42, "example-token");
        DianJinPlatform.setAppActiveListener(new AppActiveListener() {
            public void onSuccess(long experience) {
                activationResult = "award " + experience;
            }

            public void onError(int errorCode, String message) {
                activationResult = "error " + errorCode + " " + message;
            }
        });
        DianJinPlatform.requestChannelEnable(this, new ChannelListener() {
            public void onSuccess(boolean isH5Channel) {
                channelResult = "show channel: " + isH5Channel;
            }

            public void onError(int errorCode, String message) {
                channelResult = "error " + errorCode + " " + message;
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example host");
        layout.addView(title);
        Button wall = new Button(this);
        wall.setText("Offer wall");
        wall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // HostActivity.this is needed here because plain this would be the click listener,
                // not the activity.
                DianJinPlatform.showOfferWall(HostActivity.this);
            }
        });
        layout.addView(wall);
        banner = new DianJinBanner(this);
        layout.addView(banner);
        miniBanner = new DianJinMiniBanner(this);
        layout.addView(miniBanner);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        DianJinPlatform.destory(this);
        super.onDestroy();
    }
}
