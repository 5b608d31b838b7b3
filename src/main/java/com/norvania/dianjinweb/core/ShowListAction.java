/*
 * Answers with a JSON array holding one id-and-status object per app in the request's list, in
 * list order.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowListAction extends ActionHandler<List<AppStatusParam>> {
    @Override
    protected void handle(Context context, ActionRequest request, ResultCallback callback, List<AppStatusParam> data) {
        JSONArray ret = new JSONArray();
        // Each app is looked up on its own, and an entry whose put fails is left out rather than
        // aborting the list. An empty list gives [].
        for (AppStatusParam appMeta : data) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", appMeta.appId);
                obj.put("status", AppStatusHelper.getAppStatus(context, appMeta.identify, appMeta.versionCode,appMeta.isOpen));
                ret.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(callback!=null){
            callback.onResult(request,ret.toString());
        }
    }
}
