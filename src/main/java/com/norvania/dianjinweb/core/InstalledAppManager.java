/*
 * Caches the user-installed apps other than this one as AppDownloadInfo records. The cache is
 * built from PackageManager on the first getInstalledApps call, and addApp and removeApp keep it
 * current and notify listeners. Lookups check the cache first and then query PackageManager, so
 * isInstalled answers even before the cache exists. addApp does nothing until the cache is built;
 * clear drops the listeners and the cache, so the next getInstalledApps rebuilds it.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppManager {

	private List<AppDownloadInfo> installedApps;

	/**
	 * Filled with the names of non-user packages during a build and emptied at the start of each
	 * rebuild.
	 */
	private List<String> systemPackages = new ArrayList<String>();

	private static InstalledAppManager instance;

	private List<InstalledAppListener> listeners = new ArrayList<InstalledAppListener>();

	public interface InstalledAppListener {
		public void onAppAdded(AppDownloadInfo appInfo);
		public void onAppRemoved(AppDownloadInfo appInfo);

		public void onDataChanged();
	}

	public static InstalledAppManager getInstance() {
		if (instance == null) {
			synchronized (InstalledAppManager.class) {
				if (instance == null) {
					instance = new InstalledAppManager();
				}
			}
		}
		return instance;
	}

	public void clear() {
		if (listeners != null)
			listeners.clear();
		// Null makes the next getInstalledApps rebuild the cache; until then addApp returns false.
		installedApps = null;
	}

	private InstalledAppManager() {
	}

	public void refresh(Context context) {
		getInstalledApps(context);
	}

	/**
	 * True when the package is cached or PackageManager can still resolve it.
	 */
	public boolean isInstalled(Context context, String packageName) {

		if (getApp(context, packageName) != null)
			return true;
		return false;

	}

	public synchronized List<AppDownloadInfo> getInstalledApps(Context context) {

		if (installedApps == null) {
			installedApps = new ArrayList<AppDownloadInfo>();
			systemPackages.clear();
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> apps = pm
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (ApplicationInfo info : apps) {
				// This app is never put in the cache.
				if (!info.packageName.equals(context.getApplicationInfo().packageName)) {
					try {
						// A package that vanishes between the listing and getPackageInfo throws
						// NameNotFoundException and is skipped.
						if (isUserApp(info)) {
							AppDownloadInfo appDbInfo = buildAppInfo(context, info);
							installedApps.add(appDbInfo);
						} else {
							systemPackages.add(info.packageName);
						}
					} catch (NameNotFoundException e) {
					}
				}
			}
		}

		return installedApps;
	}

	public AppDownloadInfo getApp(Context context, String packageName) {
		return findApp(context, packageName, false);
	}

	/**
	 * includeSize matters only for the PackageManager fallback; a cached record comes back as it
	 * was built. An unknown package gives null.
	 */
	public AppDownloadInfo findApp(Context context, String packageName, boolean includeSize) {
		AppDownloadInfo app = null;
		if (installedApps != null) {
			for (AppDownloadInfo appInfo : installedApps) {
				if (appInfo.packageName.equals(packageName)) {
					app = appInfo;
					break;
				}
			}
		}
		if (app == null) {
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = null;
			try {
				appInfo = pm.getApplicationInfo(packageName, 0);
				app = buildAppInfo(context, appInfo, includeSize);
			} catch (NameNotFoundException e) {
			}
		}
		return app;
	}

	public synchronized boolean addApp(Context context, String packageName) {

		// Returns false while the cache is unbuilt or when the package is this app.
		if (installedApps == null || TextUtils.equals(packageName, context.getApplicationContext().getPackageName())) {
			return false;
		}
		boolean ret = false;
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(packageName, 0);
			AppDownloadInfo appDbInfo = buildAppInfo(context, appInfo);
			// If the package is not cached, findApp builds a new record that the list does not
			// contain, so remove changes nothing and the list just gains the new entry.
			AppDownloadInfo oldAppDbInfo = findApp(context, packageName, true);
			if (oldAppDbInfo != null) {
				installedApps.remove(oldAppDbInfo);
			}
			// ArrayList.add returns true, so listeners are notified after each successful add.
			ret = installedApps.add(appDbInfo);
			if (ret && listeners != null) {
				for (InstalledAppListener listener : listeners) {
					listener.onAppAdded(appDbInfo);
					// Each listener receives onAppAdded and then onDataChanged before the next
					// listener is called.
					listener.onDataChanged();
				}
			}
		} catch (NameNotFoundException e) {
		}
		return ret;
	}

	public synchronized boolean removeApp(String packageName) {
		AppDownloadInfo removedApp = null;
		if (installedApps != null) {
			int index = -1;
			// Only the first entry with the package name is removed.
			for (int i = 0; i < installedApps.size(); i++) {
				if (installedApps.get(i).packageName.equals(packageName)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				removedApp = installedApps.remove(index);
				if (listeners != null && !listeners.isEmpty()) {
					for (InstalledAppListener listener : listeners) {
						listener.onAppRemoved(removedApp);
						listener.onDataChanged();
					}
				}
			}
		}
		if (removedApp != null) {
			return true;
		}
		return false;
	}

	private AppDownloadInfo buildAppInfo(Context context, ApplicationInfo appInfo)
			throws NameNotFoundException {
		// Records built through this overload include the APK size.
		return buildAppInfo(context, appInfo, true);
	}

	private AppDownloadInfo buildAppInfo(Context context, ApplicationInfo appInfo,
			boolean includeSize)
					throws NameNotFoundException {

		PackageManager pm = context.getPackageManager();

		PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, 0);

		AppDownloadInfo appDbInfo = new AppDownloadInfo();
		appDbInfo.localVersion = packageInfo.versionName;
		appDbInfo.localVersionCode = packageInfo.versionCode;
		appDbInfo.packageName = appInfo.packageName;
		appDbInfo.name = appInfo.loadLabel(pm).toString();
		if (includeSize) {
			String apkPath = appInfo.publicSourceDir;
			// The size is the byte length of the public APK file; File.length gives 0 if the file
			// does not exist.
			appDbInfo.appSize = (new File(apkPath)).length();
		}
		return appDbInfo;
	}

	public boolean isSystemApp(ApplicationInfo appInfo) {

		boolean ret;
		if (0 != (appInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	public boolean isUpdatedSystemApp(ApplicationInfo appInfo) {

		boolean ret;
		if (0 != (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;

	}

	public boolean isUserApp(ApplicationInfo appInfo) {
		boolean ret;
		// An app counts as a user app only if neither flag is set; an updated system app, carrying
		// only FLAG_UPDATED_SYSTEM_APP, is not one.
		int flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

		if (0 != (appInfo.flags & flags)) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

}
