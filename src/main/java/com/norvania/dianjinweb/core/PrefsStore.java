/*
 * Wraps one private SharedPreferences file holding a profile flag, a session id and several
 * session timestamps, plus the device id written by DeviceInfo2. Each access opens the file
 * through DianJinStatistics.context, which must be set first, and each write commits
 * synchronously.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	/**
	 * Defaults to enabled: a missing key reads as 1, and any stored nonzero value counts as
	 * enabled.
	 */
	public static boolean isProfileEnabled(Context context) {
		return  getLongPref("pref.profile.key", 1)!=0;
		
	}
	
	public static void setProfileEnabled(boolean enable) {
		 putLongPref("pref.profile.key",enable? 1:0);
		
	}

	public static String getSessionId(Context context) {
		return getStringPref("pref.session.key", null);

	}

	public static void setSessionId(Context context, String id) {
		putStringPref("pref.session.key", id);

	}

	/**
	 * Each timestamp getter returns 0 when its key was never written.
	 */
	public static long getStartTime(Context context) {
		return getLongPref("pref.start.key",0);
	}

	public static void setStartTime(Context context, long when) {
		putLongPref("pref.start.key",when);
	}
	
	public static long getLastSessionStart(Context context) {
		return getLongPref("pref.lastsessionstart.key",0);
	}
	
	public static void setLastSessionStart(Context context, long when){
		putLongPref("pref.lastsessionstart.key",when);
	}
	
	public static void setInitTime(Context context, long when){
		 putLongPref("pref.init.key",when);
	}
	
	public static long getInitTime(Context context){
		return getLongPref("pref.init.key",0);
	}
	
	public static long getEndTime(Context context){
		return getLongPref("pref.end.key",0);
	}
	
	public static void setEndTime(Context context, long start){
		 putLongPref("pref.end.key",start);
	}


	/**
	 * commit writes to disk before returning; its success flag is discarded.
	 */
	private static void putLongPref(String key,long val){
		getPrefs().edit().putLong(key, val).commit();
	}
	
	
	private static void putStringPref(String key,String val){
		getPrefs().edit().putString(key, val).commit();
	}
	
	
	private static long getLongPref(String key,long defaultVal){
		return getPrefs().getLong(key, defaultVal);
	}
	
	private static  String getStringPref(String key,String defaultVal){
		return getPrefs().getString(key, defaultVal);
	}
	
	/**
	 * Returns the file named dian.jin.statistics.pref on every call, so keys set through any
	 * helper here are visible to DeviceInfo2.
	 */
	public static SharedPreferences getPrefs(){
		String prefsName = "dian.jin.statistics.pref";
		return DianJinStatistics.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	
}
