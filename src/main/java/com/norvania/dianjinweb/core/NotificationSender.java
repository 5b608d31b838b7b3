package com.norvania.dianjinweb.core;

import android.app.Notification;
import android.content.Context;

/**
 * Every method except cancelAll addresses a single notification through its string key.
 */
public interface NotificationSender {
	
	public void cancelAll();
	
	public void cancel(Context context, String key);
	
	public void dismiss(Context context, String key);
	
	public void setAction(Context context, String key, String action);
	
	public void setCategory(Context context, String key, String channelId, String channelName);
	
	public void setIcon(Context context, String key, int iconRes);
	
	public void setOngoing(Context context, String key, boolean ongoing);
	
	public void setSubText(Context context, String key, String subText);
	
	public void setText(Context context, String key, String text);
	
	public void setTicker(Context context, String key, String ticker);
	
	public void setLabel(Context context, String key, int lableRes, String lable);
	
	public void show(Context context, String key, Notification notification);
	
	/**
	 * Progress comes both as the float pair progress and maxProgress and as the raw byte counts
	 * shownBytes and totalBytes.
	 */
	public void showProgress(Context context, String key, String title, float maxProgress, long shownBytes, long totalBytes, float progress, long timestamp );
	
	public void showWithTag(Context context, String key, String tag, Notification notification);
	
	public void scheduleNotification(Context context, String key, long when, String text);
}
