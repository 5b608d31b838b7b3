/*
 * Public entry point of the SDK: static methods that start, stop and steer the shared singletons
 * in the core package. initialize brings up storage, the SDK core, balances, the image cache,
 * downloads, the floating view, app reporting, polling, statistics and the background service, in
 * that order. destory undoes the download, floating view, notification, polling and service parts.
 * The two error groups reuse the values 1 and 2, so a code only has meaning together with the
 * callback that delivered it; the activation group is what DownloadController passes to
 * AppActiveListener.onError.
 */
package com.norvania.dianjinweb;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norvania.dianjinweb.core.BalanceStore;
import com.norvania.dianjinweb.core.DianJinStatistics;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.ImageLoader;
import com.norvania.dianjinweb.core.InstalledAppManager;
import com.norvania.dianjinweb.core.NetworkPoller;
import com.norvania.dianjinweb.core.PrefsUtil;
import com.norvania.dianjinweb.core.ServiceLocator;
import com.norvania.dianjinweb.core.StorageUtils;
import com.norvania.dianjinweb.listener.AppActiveListener;
import com.norvania.dianjinweb.listener.ChannelListener;
import com.norvania.dianjinweb.service.DianJinService;
import com.norvania.dianjinweb.view.FloatView;
import com.norvania.dianjinweb.web.DianjinWebAcitivity;

/**
 * 点金平台的管理接口
 */
public class DianJinPlatform {

    /**
     * 联网失败
     */
    public static final int DIANJIN_NET_ERROR = 0;
    /**
     * 相同任务重复消耗
     */
    public static final int DIANJIN_ERROR_ILLEGAL_CONSUNE = 1;
    /**
     * 余额不足
     */
    public static final int DIANJIN_ERROR_BALANCE_NO_ENOUGH = 2;
    /**
     * 重复激活
     */
    public static final int DIANJIN_DUPLICATE_ACTIVATION = 1;
    /**
     * 激活失败
     */
    public static final int DIANJIN_ACTIVATION_FAILURE = 2;
    /**
     * 广告过期
     */
    public static final int DIANJIN_ADVERTSING_EXPIRED = 3;

    /**
     * 初始化SDK.
     * 
     * @param context ActivityContext
     * @param appId 应用ID
     * @param appToken 应用秘钥
     */
    public static void initialize(Context context, int appId, String appToken) {
        // 默认媒体应用ID为1001
        initialize(context, appId, appToken, 1001);
    }

    /**
     * 初始化SDK.
     * 
     * @param context ActivityContext
     * @param appId 应用ID
     * @param appToken 应用秘钥
     * @param hostAppId 媒体的应用ID
     */
    public static void initialize(Context context, int appId, String appToken, int hostAppId) {
        // Order matters here: storage setup runs ahead of every step that touches stored data, and
        // the download listener is registered before resumeAll so events from resumed downloads
        // update the tracked tasks. resumeAll only restarts tasks DownloadController already holds
        // in memory. The singletons get the application context, which outlives the calling
        // Activity.
        StorageUtils.ensureDirs(context);
        // 初始化
        ServiceLocator.getSdkCore().init(context.getApplicationContext(), appId, appToken, hostAppId);
        // 初始化积分
        BalanceStore.getInstance().loadProperties(context);
        // 初始化图片加载配置
        ImageLoader.getInstance().init(context.getApplicationContext(), "/.dianjin/image/");
        // 初始化下载
        DownloadController.getInstance().registerDownloadListener();
        // 初始化下载中的任务
        DownloadController.getInstance().resumeAll(context);
        // 悬浮框初始化
        FloatView.getInstance(context.getApplicationContext()).attach();
        // Enabled only after attach; destory does the reverse, disabling before it detaches.
        FloatView.getInstance(context.getApplicationContext()).setEnable(true);
        ServiceLocator.getUserAppReporter().reportUserApps(context);
        // 启动轮询
        NetworkPoller.getInstance().start(context.getApplicationContext());
        // 统计设备
        DianJinStatistics.init(context, appToken, "dianjin_web_sdk");
        // The background service starts last, after polling and statistics are running; destory
        // stops it again.
        context.getApplicationContext().startService(new Intent(context.getApplicationContext(), DianJinService.class));
    }

    /**
     * 点金回收处理.
     * 
     * @param context ActivityContext
     */
    public static void destory(Context context) {
        // 停止下载
        DownloadController.getInstance().unregisterDownloadListener();
        // The adapter was unregistered on the line above, so no onPaused update reaches these
        // tasks and they keep the DOWNLOADING state that resumeAll and restoreDownloadingTasks
        // restart on a later launch.
        DownloadController.getInstance().pauseDownloading(context.getApplicationContext());

        // 运行中的APP缓存清除
        InstalledAppManager.getInstance().clear();

        // 通知清除
        NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // This is the id DownloadController uses for its downloading summary notification (the
        // host package name hash), so this removes that entry.
        mNotificationManager.cancel(context.getApplicationContext().getPackageName().hashCode());

        // 悬浮框清除
        FloatView.getInstance(context.getApplicationContext()).setEnable(false);
        // Disabled before detaching, mirroring the attach-then-enable order of initialize.
        FloatView.getInstance(context.getApplicationContext()).detach();

        // 清除缓存的URL
        PrefsUtil.putString(context, "dianjin_url", "");

        // 停止轮询
        NetworkPoller.getInstance().stop();

        // 服务停止
        context.getApplicationContext().stopService(
                new Intent(context.getApplicationContext(), DianJinService.class));

    }

    /**
     * 显示悬浮框.
     * 
     * @param context ActivityContext
     */
    public static void showFloatView(Context context) {
        FloatView.getInstance(context.getApplicationContext()).show();
        FloatView.getInstance(context.getApplicationContext()).setEnable(true);
    }

    /**
     * 隐藏悬浮框.
     * 
     * @param context ActivityContext
     */
    public static void hideFloatView(Context context) {
        // Disabled before hiding, the reverse of the show-then-enable order in showFloatView.
        FloatView.getInstance(context.getApplicationContext()).setEnable(false);
        FloatView.getInstance(context.getApplicationContext()).hide();
    }

    /**
     * 设置悬浮框位置.
     * 
     * @param context ActivityContext
     * @param x x坐标
     * @param y y坐标
     */
    public static void setFloatViewPosition(Context context, int x, int y) {
        FloatView.getInstance(context.getApplicationContext()).setPosition(x, y);
    }

    /**
     * 打开OfferWall.
     * 
     * @param context ActivityContext
     */
    public static void showOfferWall(Context context) {
        // Uses the caller's context as given, with no FLAG_ACTIVITY_NEW_TASK, so an Activity
        // context is expected.
        context.startActivity(new Intent(context, DianjinWebAcitivity.class));
    }
    
    /**
     * 通道接通通知.
     * 
     * @param context Activity
     * @param listener 监听
     */
    public static void requestChannelEnable(Context context, ChannelListener listener) {
        // Passes the caller's context unchanged rather than the application context.
        ServiceLocator.getSdkCore().requestChannel(context, listener);
    }

    /**
     * 设置应用激活的监听.
     * 
     * @param listener 监听
     */
    public static void setAppActiveListener(AppActiveListener listener) {
        // Stored as the single listener in DownloadController, replacing any earlier one; it
        // receives the result of the activation report sent after an app install.
        DownloadController.getInstance().setAppActiveListener(listener);
    }
}
