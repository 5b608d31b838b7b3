/*
 * Holds process-wide statistics settings in static fields and starts session tracking once, after
 * checking the INTERNET permission and that the app and channel ids are non-empty. Failed checks
 * and any thrown error are only logged, leaving it uninitialized so a later init call can try
 * again.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * 点金统计.
 * 
 */
public final class DianJinStatistics {

    public static Context context;

    public static String getAppId() {
        return appId;
    }

    public static String getChannelId() {
        return channelId;
    }

    private static String appId;

    private static String channelId;

    private static volatile boolean initialized = false;

    public static String getVersion() {
        String version = "android+DianJinStatistics+" + "V1.0.0";
        return version;
    }

    /**
     * 初始化DianJinStatistics.
     * 
     * @param context Context
     * @param appId 应用
     * @param channelId 通道
     */
    public static void init(Context context, String appId, String channelId) {
        // These three fields are overwritten on every call, even after setup has already run once.
        DianJinStatistics.context = context.getApplicationContext();
        DianJinStatistics.appId = appId;
        DianJinStatistics.channelId = channelId;
        try {
            if (initialized) {
                return;
            }
            if (DeviceInfo2.hasPermission("android.permission.INTERNET")) {
                if (TextUtils.isEmpty(appId)) {
                    Log.e("DianJinStatistics", "DJS_APP_ID is null!");
                    return;
                }
                if (TextUtils.isEmpty(channelId)) {
                    Log.e("DianJinStatistics", "DJS_CHANNEL_PACKAGE_ID is null!");
                    return;
                }
                // initialized becomes true only after SessionTracker.init returns, so a throw
                // there leaves the next call free to retry.
                SessionTracker.init();
                initialized = true;
            } else {
                Log.e("DianJinStatistics",
                        "stop working...application do not have permission to send data, you must add <uses-permission android:name=\"android.permission.INTERNET\"/> to your AndroidManifest.xml.");
            }
        } catch (Throwable e) {
            Log.e("DianJinStatistics", "Failed to load meta-data!", e);
        }
    }
}
