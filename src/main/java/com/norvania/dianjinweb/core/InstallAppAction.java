/*
 * Installs a previously downloaded app found by package name. It answers the request once, with
 * status 2, when the controller reports that app as INSTALLED.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallAppAction extends ActionHandler<AppIdParam> {

    private final String prefsName = "provider_center";
    /**
     * Same preferences file and key as DownloadAppAction, so each download or install request
     * overwrites the callback string saved by the previous one.
     */
    private final String installedCallbackKey = "refresh_ad_state";

    @Override
    protected void handle(final Context context, final ActionRequest request, final ResultCallback callback, final AppIdParam data) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(installedCallbackKey, request.callback).commit();

        // Built before installing, so the listener only sends back this fixed reply of id and
        // status 2.
        final JSONObject newResult = new JSONObject();
        try {
            newResult.put("id", data.appId);
            newResult.put("status", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final AppDownloadInfo downloadInfo = DownloadController.getInstance().findHistoryByPackage(data.identify);
        // Without a history entry for the package, nothing is installed, no listener is added and
        // no reply is ever sent.
        if(downloadInfo!=null) {
            DownloadController.getInstance().installApk(context, downloadInfo);
            DownloadController.getInstance().addTaskChangeListener(new DownloadController.TaskChangeListener() {
                @Override
                public void onTaskChanged(AppDownloadInfo info) {
                    if (downloadInfo.appId == info.appId && info.state == ButtonState.INSTALLED && callback != null) {
                        callback.onResult(request, newResult.toString());
                        // each install request is answered once
                        DownloadController.getInstance().removeTaskChangeListener(this);
                    }
                }
            });
        }
    }
}
