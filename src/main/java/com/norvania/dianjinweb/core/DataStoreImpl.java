/*
 * Turns each NotificationInfo into a JSON object of eight values and stores the resulting array as
 * one string in SharedPreferences.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把任务的属性以JSON保存在SharedPreferences中
 */
public class DataStoreImpl implements DataStore {

    @Override
    public void save(Context context, String key, List<NotificationInfo> infos) {
        JSONArray array = new JSONArray();
        try {
            for (NotificationInfo info : infos) {
                JSONObject json = new JSONObject();
                json.put("title", info.url);
                json.put("text", info.fileName);
                json.put("progress", info.progress);
                json.put("iconRes", info.state);
                json.put("notificationId", info.retryCount);
                json.put("sound", info.renameIfExists);
                json.put("vibrate", info.showProgress);
                json.put("light", info.notifyOnComplete);
                array.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key names both the preference file and the entry, and each save replaces the
        // previous one. An empty list stores []. After a JSONException, the objects already built
        // are still saved.
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, array.toString()).commit();
    }
}
