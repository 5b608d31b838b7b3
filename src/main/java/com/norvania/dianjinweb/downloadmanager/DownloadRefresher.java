/*
 * Forwards each download change to DianJinDownloadManager by posting a DownloadItemUpdater through
 * runOnUiThread, so changes may be reported from any thread.
 */
package com.norvania.dianjinweb.downloadmanager;

import com.norvania.dianjinweb.core.AppDownloadInfo;
import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.DownloadItemUpdater;

/**
 * 下载任务变化时在UI线程刷新下载管理界面
 */
public class DownloadRefresher implements DownloadController.TaskChangeListener {
	public final DianJinDownloadManager manager;

	DownloadRefresher(DianJinDownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void onTaskChanged(AppDownloadInfo info) {
		manager.runOnUiThread(new DownloadItemUpdater(this, info));
	}
}
