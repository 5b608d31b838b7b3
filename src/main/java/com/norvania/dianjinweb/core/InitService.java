package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.List;

/**
 * 初始化服务类
 * 
 */
public class InitService extends BaseService {
    /**
     * Reloads the installed-app list only when the manager returns none, so repeated init calls
     * are cheap.
     */
    private synchronized void ensureInstalledApps(Context context) {
        List appList = InstalledAppManager
                .getInstance()
                .getInstalledApps(context);

        if (appList == null || appList.isEmpty()) {
            InstalledAppManager.getInstance().refresh(context);
        }
    }

    private synchronized void ensureDownloadsLoaded(Context context) {
        if (!DownloadController.getInstance().isLoaded()) {
            DownloadController.getInstance().load(context);
        }
    }

    private synchronized void ensureProperties(Context context) {
        if (BalanceStore.getInstance().getProperties() == null) {
            BalanceStore.getInstance().loadProperties(context);
        }
    }

    /**
     * Loads saved downloads, then installed apps, then balance properties. Each step runs only if
     * it has not been done yet, and the synchronized methods keep concurrent calls from loading
     * twice.
     */
    public synchronized void initAll(Context context) {
        ensureDownloadsLoaded(context);
        ensureInstalledApps(context);
        ensureProperties(context);
    }
}
