/*
 * Routes package broadcasts to the installed-app cache and the download controller. The package
 * name is cut from the intent data by skipping its 8-character "package:" prefix. An added package
 * is recorded and then reported as installed, a replaced or removed package is forwarded (a
 * removal also leaves the cache), and the custom download-completed action asks the controller to
 * open that package.
 */
package com.norvania.dianjinweb.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvania.dianjinweb.core.DownloadController;
import com.norvania.dianjinweb.core.InstalledAppManager;

public class AppStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// data is "package:com.xx.xx";
			String pkgName = intent.getDataString().substring(8);
			// Every branch needs a package name, so an empty one ends handling here.
			if (!TextUtils.isEmpty(pkgName)) {
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					// The cache gains the package before the controller is told about the install.
					InstalledAppManager.getInstance().addApp(context, pkgName);
					DownloadController.getInstance().onInstalled(context, pkgName);
				} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
					DownloadController.getInstance().onPackageReplaced(context, pkgName);
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					InstalledAppManager.getInstance().removeApp(pkgName);
					DownloadController.getInstance().onPackageRemoved(context, pkgName);
				} else if ("com.norvania.dianjinweb.DOWNLOAD_COMPLETED".equals(action)) {
					DownloadController.getInstance().openApp(context, pkgName);
				}
			}
		}
	}

}
