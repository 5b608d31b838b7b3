/*
 * Reads and writes string values in one private SharedPreferences file. Both accessors are
 * synchronized on the class, so a read cannot overlap a write made through this class.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	private static final String PREFERENCE_NAME = "com_nd_dianjin_sdk_config";

	public synchronized static String getString(Context context, String key, String defValue) {
		SharedPreferences sp = getPrefs(context);
		return sp.getString(key, defValue);

	}

	public synchronized static void putString(Context context, String key, String value) {
		SharedPreferences sp = getPrefs(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, value);
		// commit writes to disk synchronously on the calling thread; its boolean result is
		// ignored, so a failed write goes unreported.
		ed.commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp;
	}
}
