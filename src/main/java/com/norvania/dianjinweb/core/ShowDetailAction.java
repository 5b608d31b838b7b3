/*
 * Answers with a JSON object holding the app's id and its status from AppStatusHelper. An outdated
 * install with no download history and id 7 gives {"id":7,"status":3}.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowDetailAction extends ActionHandler<AppStatusParam> {
    @Override
    protected void handle(Context context, ActionRequest request, ResultCallback callback, AppStatusParam data) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", data.appId);
            ret.put("status", AppStatusHelper.getAppStatus(context, data.identify, data.versionCode,data.isOpen));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is still sent if a put failed, carrying only the fields added before the
        // failure.
        if(callback!=null){
            callback.onResult(request,ret.toString());
        }
    }
}
