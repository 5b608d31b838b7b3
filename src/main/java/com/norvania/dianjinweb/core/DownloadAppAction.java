/*
 * Starts downloading the app described by an AppInfo unless it is already downloading or waiting
 * to install. Its new status is reported through the callback when the task reaches COMPLETED or
 * INSTALLED.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAppAction extends ActionHandler<AppInfo> {

    /**
     * InstallAppAction writes under the same key and preferences file, so whichever request runs
     * last leaves its callback string there.
     */
    private final String installedCallbackKey = "refresh_ad_state";
    private final String prefsName = "provider_center";

    @Override
    protected void handle(final Context context, final ActionRequest request, final ResultCallback callback, final AppInfo data) {
        final AppDownloadInfo downloadInfo = AppInfo.toDownloadInfo(data);
        // Saved with commit before any checks, so the callback string is stored even when no new
        // download starts.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(installedCallbackKey,request.callback).commit();

        final DownloadController downloadController = DownloadController.getInstance();

        // Both lookups must come back empty. Repeating the request for a URL already downloading,
        // or for a package pending install, adds no listener and starts no download.
        if(downloadController.findDownloadingByUrl(downloadInfo.downloadUrl)==null && downloadController.findPendingInstallByPackage(downloadInfo.packageName)==null){
            downloadController.addTaskChangeListener(new DownloadController.TaskChangeListener() {
                @Override
                public void onTaskChanged(AppDownloadInfo info) {
                    // The listener is never removed here and fires on every matching change, so a
                    // single request can be answered at COMPLETED and again at INSTALLED.
                    if(downloadInfo.appId == info.appId && callback!=null){
                        if (info.state == ButtonState.COMPLETED || info.state==ButtonState.INSTALLED) {
                            JSONObject newResult = new JSONObject();
                            try {
                                newResult.put("id", data.appId);
                                newResult.put("status", AppStatusHelper.getAppStatus(context, data.identify, data.versionCode,data.isOpen));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onResult(request,newResult.toString());
                        }
                    }
                }
            });

            downloadController.startDownload(context, downloadInfo);
        }
    }
}
