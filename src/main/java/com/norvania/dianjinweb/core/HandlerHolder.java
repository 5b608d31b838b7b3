/*
 * Keeps one main-looper Handler that passes every message to SessionTracker.handleMessage. flush
 * moves the statistics records queued in StatsReporter.pending into the JSON array stored in the
 * statistics preferences.
 */
package com.norvania.dianjinweb.core;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 统计消息的Handler, 消息交给{@link SessionTracker#handleMessage}
 */
public final class HandlerHolder {
	private static HandlerHolder instance;

	private static Handler handler;

	public static synchronized HandlerHolder getInstance() {
		if (instance == null) {
			instance = new HandlerHolder();
		}
		return instance;
	}

	public static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					SessionTracker.handleMessage(msg);
				}
			};
		}
		return handler;
	}

	/**
	 * 待写的记录追加到统计配置的"pref.records.key"中
	 */
	public void flush() {
		// Locks the same list that StatsReporter.end fills, so records added meanwhile wait
		// instead of being cleared unwritten. The stored array is parsed and extended, so earlier
		// records are kept. If parsing throws, pending keeps its records for the next flush.
		synchronized (StatsReporter.pending) {
			if (StatsReporter.pending.isEmpty()) {
				return;
			}
			SharedPreferences prefs = PrefsStore.getPrefs();
			try {
				JSONArray records = new JSONArray(prefs.getString("pref.records.key", "[]"));
				for (JSONObject record : StatsReporter.pending) {
					records.put(record);
				}
				prefs.edit().putString("pref.records.key", records.toString()).commit();
				StatsReporter.pending.clear();
			} catch (Exception e) {
				SdkLog.error(this, e);
			}
		}
	}
}
