package com.norvania.dianjinweb.core;

import android.app.Notification;
import android.content.Context;

/**
 * Receives the events of DownloadManager's tasks. Every method except onOverflow addresses one
 * task through its url.
 */
public interface NotificationSender {
	
	public void onOverflow();
	
	public void cancel(Context context, String key);
	
	public void onDequeued(Context context, String url);
	
	public void onCancelled(Context context, String url, String filePath);
	
	public void onCompleted(Context context, String url, String fileName, String filePath);
	
	/**
	 * number is the place in the queue, or the attempt when a failed download is retried.
	 */
	public void onWaiting(Context context, String url, int number);
	
	public void onTaskExists(Context context, String url);
	
	public void onAdded(Context context, String url, String filePath);
	
	public void onFileExists(Context context, String url, String filePath);
	
	public void onStarted(Context context, String url, String filePath);
	
	public void onError(Context context, String url, int errorCode, String message);
	
	public void onProgressNotification(Context context, String url, Notification notification);
	
	/**
	 * progress is a percentage, speed is in bytes per second and remainSeconds is the time left.
	 */
	public void onProgress(Context context, String url, String fileName, float progress, long downloadedLength, long totalSize, float speed, long remainSeconds);
	
	public void onFinishNotification(Context context, String url, String filePath, Notification notification);
	
	public void onPaused(Context context, String url, long downloadedLength, String filePath);
}
