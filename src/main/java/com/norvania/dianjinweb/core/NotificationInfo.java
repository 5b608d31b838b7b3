package com.norvania.dianjinweb.core;

import android.app.Notification;

/**
 * 通知相关的属性集合。
 */
public class NotificationInfo {
	
	/**
	 * 通知ID。
	 */
	public int notificationId;
	
	/**
	 * 要显示的Notification。
	 */
	public Notification notification;
	
	/**
	 * 通知栏标题。
	 */
	public String title;

	/**
	 * 任务百分比进度。
	 */
	public float progress;
	
	/**
	 * 任务的最大进度。
	 */
	public float maxProgress;

	/**
	 * 刷新时间戳，可更新通知时刻的时间戳。
	 */
	public long timestamp;

	/**
	 * 通知图标资源。
	 */
	public int iconRes;

	/**
	 * 是否发出提示声。
	 */
	public boolean sound;

	/**
	 * 是否亮灯。
	 */
	public boolean light;

	/**
	 * 是否震动提示。
	 */
	public boolean vibrate;

	/**
	 * 其他的要求在progress中显示出的文字信息，如速度。
	 */
	public String text;
}
