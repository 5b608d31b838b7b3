/*
 * Reads two device identifiers: the telephony device id and the Wi-Fi MAC address. getMacAddress
 * builds on readMacAddress. When the first read is empty and the app may change Wi-Fi state, it
 * briefly switches Wi-Fi on, reads again, and then switches Wi-Fi back off.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {

	/**
	 * Returns the id lowercased, or the fixed fallback string when the service returns null or
	 * empty or any call throws (including a missing permission), so callers never get null.
	 */
	public static String getDeviceId(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = "000000000000000";
		try {
			deviceId = tm.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = "000000000000000";
			} else {
				deviceId = deviceId.toLowerCase();
			}
		} catch (Exception e) {
			deviceId = "000000000000000";
			e.printStackTrace();
		}
		return deviceId;
	}

	private static String readMacAddress(Context context) {
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		if (TextUtils.isEmpty(macAddress)) {
			macAddress = "";
		} else {
			// Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a null or empty
			// address becomes "".
			macAddress = macAddress.replaceAll(":", "");
		}
		return macAddress;
	}

	public static String getMacAddress(Context context) {
		String macAddress = readMacAddress(context);
		if (TextUtils.isEmpty(macAddress)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			boolean isWifiEnable = wifiManager.isWifiEnabled();
			// The retry only runs when Wi-Fi is currently off and the permission is held; with
			// Wi-Fi already on, an empty first read is returned as is.
			if (!isWifiEnable && context.checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE")
					== PackageManager.PERMISSION_GRANTED) {
				wifiManager.setWifiEnabled(true);// 打开wifi//wifimanager支持开启和关闭wifi等功能
				// Polls up to five times at one-second intervals, so this call can block the
				// calling thread for about five seconds.
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					macAddress = readMacAddress(context);
					if (!TextUtils.isEmpty(macAddress)) {
						wifiManager.setWifiEnabled(false);
						break;
					}
				}
				// Wi-Fi is switched back off on both outcomes, since it was off before this method
				// turned it on.
				if (TextUtils.isEmpty(macAddress)) {
					wifiManager.setWifiEnabled(false);
				}
			}
		}
		return macAddress;
	}
}
