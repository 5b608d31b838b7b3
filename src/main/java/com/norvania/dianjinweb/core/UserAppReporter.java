/*
 * Sends installed-app information to the server through ApiClient. reportUserApps submits the
 * package names of all apps except unupdated system apps, and ignores the outcome.
 * reportActivation chains two calls for one app, getAppInfo then reportAppAction, and reports only
 * the end of that chain to the caller's callback.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class UserAppReporter extends BaseService {

	UserAppReporter() {

	}

	public void reportUserApps(final Context context) {
		// Both callbacks are empty, so the report is fire-and-forget and failures go unnoticed.
		ApiClient.checkAppList(context, listUserPackages(context), new ResultCallback<Object>() {

			@Override
			public void onSuccess(Object r) {
			}

			@Override
			public void onFailure(ResultCode code) {
			}
		});
	}

	public void reportActivation(final Context context, final AppDownloadInfo appInfo, final ResultCallback<Object> callback) {
		ApiClient.getAppInfo(context, appInfo.appId, new ResultCallback<Object>() {
			@Override
			public void onSuccess(Object result) {
				// The getAppInfo result is not used; its success only gates the second call, and
				// the callback receives the result of reportAppAction.
				ApiClient.reportAppAction(context, appInfo.appId, new ResultCallback<Object>() {

					@Override
					public void onSuccess(Object res) {
						callback.onSuccess(res);
					}

					@Override
					public void onFailure(ResultCode code) {
						callback.onFailure(code);
					}
				});
			}

			@Override
			public void onFailure(ResultCode code) {
				// A failure of the first call ends the chain and reaches the callback, and
				// reportAppAction is never sent.
				callback.onFailure(code);
			}
		});
	}

	private List<String> listUserPackages(Context context) {
		List<String> packages = new ArrayList<String>();
		// GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled with their data kept, so
		// their names can be included.
		List<ApplicationInfo> installedApps = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo appInfo : installedApps) {
			try {
				if (isPureSystemApp(appInfo))
					continue;
				packages.add(appInfo.packageName);
			} catch (Exception e) {
				// A failure on one entry is logged and skipped, keeping the rest of the list.
				e.printStackTrace();
			}
		}
		return packages;
	}

	/**
	 * True only for a system app that has not been updated. An updated system app has both
	 * FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP set, gives false, and is listed as a user app.
	 */
	private boolean isPureSystemApp(ApplicationInfo pInfo) {
		return (pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
				&& (pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

}
