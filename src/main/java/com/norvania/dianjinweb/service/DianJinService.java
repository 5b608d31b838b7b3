/*
 * Background service that, on each start, builds a filter for a download-completed action and
 * package added, removed and replaced broadcasts, then registers a single AppStateReceiver on the
 * application context. The receiverRegistered flag keeps repeated starts from registering the
 * receiver twice, and onDestroy unregisters it. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.norvania.dianjinweb.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.norvania.dianjinweb.app.AppStateReceiver;

/**
 * 
 * 
 * <p>
 * [功能说明] 用于监听下载完成、安装、卸载事件的Service
 */
public class DianJinService extends Service {

	private AppStateReceiver stateReceiver;

	private boolean receiverRegistered = false;

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is used only through startService.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvania.dianjinweb.DOWNLOAD_COMPLETED");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Once a data scheme is set, every action in this filter matches only intents whose data
		// uses the package scheme.
		filter.addDataScheme("package");
		if (stateReceiver == null) {
			stateReceiver = new AppStateReceiver();
		}

		if (!receiverRegistered) {
			getApplicationContext().registerReceiver(stateReceiver, filter);
			receiverRegistered = true;
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (receiverRegistered) {
			getApplicationContext().unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
		super.onDestroy();
	}

}
