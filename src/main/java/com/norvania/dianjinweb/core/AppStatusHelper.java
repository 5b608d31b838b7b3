/*
 * Computes an app's status code from three facts: whether the package is installed locally, how
 * the installed version compares with the server's, and whether a download history entry exists
 * for it.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

public class AppStatusHelper {

    /**
     * @param packageName 应用包名
     * @param serverVersion app服务器端版本
     * @param isOpen 是否开放
     * @return 返回具体的应用状态值
     */
    public static int getAppStatus(Context context, String packageName, String serverVersion,int isOpen) {
        int status = -1;

        AppDownloadInfo installedApp = InstalledAppManager.getInstance().getApp(context, packageName);

        // 0: not installed, 1: download task exists, 2: installed, 3: upgrade available, 4: installed and can be opened
        if (installedApp != null) {
            // A download history entry takes priority over offering an upgrade. An installed
            // version older than the server's gives 1 when history exists and 3 when it does not.
            if (AppUtils.isLessThan(installedApp.localVersionCode, serverVersion)) {
                status = hasTask(packageName) ? 1 : 3;
            } else {
                // open app
                status = isOpen==1? 4 : 2;
            }

        } else {
            status = hasTask(packageName) ? 1 : 0;
        }

        return status;
    }

    /**
     * True when the download controller holds any history entry for the package.
     */
    private static boolean hasTask(String packageName) {
        AppDownloadInfo downloadInfo = DownloadController.getInstance().findHistoryByPackage(packageName);
        if (downloadInfo != null) {
            return true;
        } else {
            return false;
        }
    }

}
