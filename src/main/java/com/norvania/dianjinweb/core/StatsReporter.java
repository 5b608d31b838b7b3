/*
 * Builds statistics records as JSON. begin sets the context and empties the batch, the report
 * methods add records to it, and end moves the whole batch into pending, which HandlerHolder.flush
 * later writes to storage.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计记录: begin与end之间报告的记录在end时加入待写列表, 由{@link HandlerHolder#flush()}写入
 */
final class StatsReporter {
	static final List<JSONObject> pending = new ArrayList<JSONObject>();

	private static final List<JSONObject> batch = new ArrayList<JSONObject>();

	private static Context context;

	static void begin(Context ctx) {
		context = ctx;
		batch.clear();
	}

	static void end() {
		// Locks pending against a flush running at the same time.
		synchronized (pending) {
			pending.addAll(batch);
		}
		batch.clear();
	}

	static void reportDuration(String sessionId, int seconds) {
		try {
			batch.add(new JSONObject().put("type", "duration").put("session_id", sessionId).put("duration", seconds));
		} catch (JSONException e) {
			SdkLog.error(batch, e);
		}
	}

	/**
	 * Needs begin to have run first, because the package name comes from its context. The device
	 * snapshot is turned into JSON and parsed back into a JSONObject so it nests as an object, not
	 * a string. A JSONException drops only this record.
	 */
	static void reportSession(String sessionId, long start, long duration, int network) {
		try {
			JSONObject record = new JSONObject().put("type", "session").put("session_id", sessionId)
					.put("start", start).put("interval", duration).put("network", network)
					.put("app_id", DianJinStatistics.getAppId()).put("channel", DianJinStatistics.getChannelId())
					.put("package", context.getPackageName());
			record.put("device", new JSONObject(JsonParser.toJson(DeviceInfo2.collectDeviceInfo())));
			batch.add(record);
		} catch (JSONException e) {
			SdkLog.error(batch, e);
		}
	}
}
