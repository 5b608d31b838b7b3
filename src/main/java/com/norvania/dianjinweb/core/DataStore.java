/*
 * Contract for saving a list of NotificationInfo records under a key for a Context.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.List;

/**
 * 下载任务数据的保存接口
 */
public interface DataStore {
    void save(Context context, String key, List<NotificationInfo> infos);
}
