package com.norvania.dianjinweb.core;

import android.app.Notification;

/**
 * 下载任务的属性集合。
 */
public class NotificationInfo {
	
	/**
	 * 失败后已重试的次数。
	 */
	public int retryCount;
	
	/**
	 * 要显示的Notification。
	 */
	public Notification notification;
	
	/**
	 * 任务的下载链接。
	 */
	public String url;

	/**
	 * 任务百分比进度。
	 */
	public float progress;
	
	/**
	 * 下载速度, 单位字节每秒。
	 */
	public float speed;

	/**
	 * 剩余的秒数。
	 */
	public long remainSeconds;

	/**
	 * 任务状态: 101运行或空闲, 102等待中, 5暂停, 6取消。
	 */
	public int state;

	/**
	 * 文件已存在时是否重命名后重新下载。
	 */
	public boolean renameIfExists;

	/**
	 * 是否在下载完成后显示通知。
	 */
	public boolean notifyOnComplete;

	/**
	 * 是否在通知栏显示下载进度。
	 */
	public boolean showProgress;

	/**
	 * 保存的文件名。
	 */
	public String fileName;
}
