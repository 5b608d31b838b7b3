/*
 * Static helpers read device, network, telephony and storage facts through
 * DianJinStatistics.context, which must be set before any call. getDeviceId returns a persistent
 * id. It checks shared preferences, a /tmp file and an external-storage file in turn, and only
 * when all are empty does it generate one from the IMEI, the Wi-Fi MAC or a random UUID and write
 * it back to all three. collectDeviceInfo fills a DeviceSnapshot from /proc and /sys files,
 * StatFs, display metrics, telephony and the preferred APN. Telephony and Wi-Fi reads are gated by
 * permission checks and yield empty strings when a permission is missing.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;

public final class DeviceInfo2 {
	/**
	 * Built once at class initialization, so a later change of external storage root is not picked
	 * up.
	 */
	private static final String idFilePath = Environment
			.getExternalStorageDirectory()
			+ "/"
			+ ".DianJinStatisticsTid";
	/**
	 * Filled lazily by ensureTelephonyManager; every telephony getter calls that first.
	 */
	private static TelephonyManager telephonyManager = null;

	private static void ensureTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) DianJinStatistics.context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}

	}

	/**
	 * Without INTERNET it reports false outright. With ACCESS_NETWORK_STATE it trusts the active
	 * network's connected flag; otherwise it probes by opening a TCP socket to a fixed host on
	 * port 80. That probe blocks the caller, and on the main thread of newer Android releases the
	 * socket call throws, so the result is false.
	 */
	public static boolean isNetworkAvailable() {
		if (!hasPermission("android.permission.INTERNET")) {
			return false;
		}

		boolean available = false;
		if (hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
			ConnectivityManager conn = (ConnectivityManager) DianJinStatistics.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active = conn.getActiveNetworkInfo();
			if (active != null && active.isConnected()) {
				available = true;
			} else {
				available = false;
			}

		} else {
			try {
				Socket socket = new Socket("www.baidu.com", 80);
				socket.close();
				available = true;
			} catch (Exception e) {
				e.printStackTrace();
				available = false;
			}

		}

		return available;
	}

	/**
	 * False both when ACCESS_NETWORK_STATE is missing and when the active network is not a
	 * connected Wi-Fi network.
	 */
	public static boolean isWifiConnected() {
		boolean wifiConnected = false;
		if (DeviceInfo2.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
			ConnectivityManager cm = (ConnectivityManager) DianJinStatistics.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null
					&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
					&& activeNetwork.isConnected()) {
				wifiConnected = true;
			} else {
				wifiConnected = false;
			}
		}
		return wifiConnected;
	}

	/**
	 * 是否使用了代理?
	 * 
	 * @return
	 */
	public static boolean isProxyEnabled() {
		// A null or empty default host means no proxy is configured.
		return !TextUtils.isEmpty(Proxy.getDefaultHost());
	}

	/**
	 * 返回proxy
	 * 
	 * @return
	 */
	public static HttpHost getProxyHost() {
		// HttpHost rejects a null host name, so callers should check isProxyEnabled first.
		return new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
	}

	/**
	 * Synchronized so concurrent first calls cannot each generate and persist a different id.
	 */
	public static synchronized String getDeviceId() {
		String id = loadDeviceId();
		if (TextUtils.isEmpty(id)) {
			id = generateDeviceId();
			saveDeviceId(id);
		}
		return id;
	}

	/**
	 * The first non-empty value wins: preferences, then /tmp, then external storage. readPrefId
	 * may return null, which TextUtils.isEmpty treats as empty.
	 */
	private static String loadDeviceId() {
		String deviceId = readPrefId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = readTmpFileId();
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = readSdCardId();
		}

		return deviceId;
	}

	/**
	 * An unmounted card yields empty, letting getDeviceId fall through to generating an id.
	 */
	private static String readSdCardId() {
		// 如果没有获得存储卡的验证
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return "";
		}

		return readFile(idFilePath);

	}

	private static String readTmpFileId() {
		return readFile("/tmp/.DianJinStatisticsTid");
	}

	/**
	 * Reads at most 128 bytes in a single read, decoded with the default charset. An empty file
	 * makes read return -1, the String constructor then throws, and like a missing file this
	 * yields an empty string.
	 */
	private static String readFile(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			byte[] buffer = new byte[128];
			int len = fis.read(buffer);

			fis.close();
			return new String(buffer, 0, len);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Shares the key pref.deviceid.key with savePrefId.
	 */
	private static String readPrefId() {
		SharedPreferences prefs = PrefsStore.getPrefs();

		String key = "pref.deviceid.key";
		return prefs.getString(key, null);
	}

	/**
	 * Writing all three copies lets a later load succeed when only some stores were cleared; file
	 * write failures are printed and ignored, independently of the preference commit.
	 */
	private static void saveDeviceId(String id) {
		savePrefId(id);
		writeTmpFileId(id);
		writeSdCardId(id);

	}

	private static void writeSdCardId(String id) {
		writeFile(idFilePath, id);
	}

	private static void writeTmpFileId(String id) {
		writeFile("/tmp/.DianJinStatisticsTid", id);
	}

	/**
	 * Skips the write when the file exists with the same length as value; value.length() counts
	 * chars, which equals the byte count for the ASCII ids produced by generateDeviceId. mkdirs
	 * creates the parent directory first.
	 */
	private static void writeFile(String path, String value) {
		try {
			File file = new File(path);
			if (!file.exists() || file.length() != value.length()) {
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(value.getBytes());
				fos.close();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private static void savePrefId(String id) {
		SharedPreferences prefs = PrefsStore.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref.deviceid.key", id);
		editor.commit();
	}

	/**
	 * Falls back from IMEI to Wi-Fi MAC to a random UUID. Removing the dashes of the 8-4-4-4-12
	 * UUID leaves 32 hex characters. The MAC step can block for up to five seconds.
	 */
	private static String generateDeviceId() {
		String deviceId = getImei();

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = getMacAddress();
		}

		if (TextUtils.isEmpty(deviceId)) {
			String str = UUID.randomUUID().toString();

			String[] ids = str.split("-");
			StringBuilder sb = new StringBuilder();
			for (String id : ids) {
				sb.append(id);
			}
			return sb.toString();
		}

		return deviceId;
	}

	/**
	 * Without READ_PHONE_STATE it logs and returns empty; with it, the telephony service may still
	 * return null, which callers test with isEmpty.
	 */
	public static String getImei() {

		if (hasPermission("android.permission.READ_PHONE_STATE")) {
			ensureTelephonyManager();
			return telephonyManager.getDeviceId();
		} else {
			Log.e("DianJinStatistics", "");
			return "";
		}
	}

	/**
	 * Constant label stored in DeviceSnapshot.idType.
	 */
	public static String getAndroidIdType() {
		return "android_id";
	}

	/**
	 * Empty unless ACCESS_WIFI_STATE is held and Wi-Fi is enabled; the connection info itself may
	 * still report a null address.
	 */
	private static String readWifiMac() {
		String wifiMac = "";
		if (hasPermission("android.permission.ACCESS_WIFI_STATE")) {
			WifiManager
			wifiManager = (WifiManager) 
			DianJinStatistics.context.getSystemService
			(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {

				WifiInfo wi = wifiManager.getConnectionInfo();

				if (wi != null) {
					wifiMac = wi.getMacAddress();// wifi的mac地址
				} else {
					wifiMac = "";
				}

			}
		}

		return wifiMac;
	}

	/**
	 * May block the caller for up to five seconds. If Wi-Fi is off and may be changed, it is switched
	 * on, the MAC is polled once per second, up to five times, and Wi-Fi is switched off again.
	 */
	public static String getMacAddress() {

		String macStr = null;

		macStr = readWifiMac();

		if (!TextUtils.isEmpty(macStr)) {
			return macStr;
		} else {

			final WifiManager
			wifiManager = (WifiManager) 
			DianJinStatistics.context.getSystemService
			(Context.WIFI_SERVICE);

			// Without the Wi-Fi permissions the address stays empty; if Wi-Fi is already on but
			// gave no address, toggling would not help.
			if (!hasPermission("android.permission.ACCESS_WIFI_STATE")
					|| !hasPermission("android.permission.CHANGE_WIFI_STATE") || wifiManager.isWifiEnabled()) {

				return macStr;
			} else {
				// 如果wifi没有打开
				wifiManager.setWifiEnabled(true);
				
				// Five one-second sleeps give the five-second bound; an interrupt only cuts one
				// sleep short and polling continues.
				for (int i=0;i<5;i++) {

					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					//ok才拿到mac地址
					macStr = readWifiMac();
					if (!TextUtils.isEmpty(macStr)) {
						
						// Restores the disabled state once an address has been read.
						wifiManager.setWifiEnabled(false);
						return macStr;
					}
				}
				
				// After five empty reads Wi-Fi is still switched back off and the empty or null
				// value is returned.
				wifiManager.setWifiEnabled(false);
				return macStr;
			}

		}
	}

	/**
	 * Format: the connected BSSID and its RSSI followed by ';;', then every other scanned BSSID
	 * with its level followed by ';'. For example, b1/-50;;b2/-70; results. Skipping curConn keeps
	 * the connected access point from appearing twice. Empty without permission or when Wi-Fi is
	 * off.
	 */
	public static String getWifiApList() {

		StringBuilder sb = new StringBuilder();

		if (DeviceInfo2.hasPermission("android.permission.ACCESS_WIFI_STATE")) {
			WifiManager wifiManager = (WifiManager) DianJinStatistics.context
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {
				String curConn = null;
				WifiInfo info = wifiManager.getConnectionInfo();
				if (info != null && info.getBSSID() != null) {
					curConn = info.getBSSID();
					sb.append(curConn).append('/').append(info.getRssi())
							.append(";;");
				}

				List<ScanResult> scanResults = wifiManager.getScanResults();

				if (null != scanResults) {
					for (ScanResult result : scanResults) {
						if (result.BSSID != null && !result.BSSID.equals(curConn)) {
							sb.append(result.BSSID).append('/')
									.append(result.level).append(';');
						}
					}// wifi列表
				}
			} // if wifi enable
		} // if has wifi permission

		return sb.toString();
	}

	/**
	 * Joins manufacturer and model with a colon, e.g. maker:model.
	 */
	public static String getDeviceModel() {

		return new StringBuilder("").append(Build.MANUFACTURER).append(":")
				.append(Build.MODEL).toString();
	}

	public static String getSdkVersion() {
		// The API level as a string, which getAppInstallTime parses.
		return Build.VERSION.SDK;
	}

	/**
	 * Like the other telephony getters, empty without READ_PHONE_STATE; the service may return
	 * null.
	 */
	public static String getSimSerial() {
		if (DeviceInfo2.hasPermission("android.permission.READ_PHONE_STATE")) {
			ensureTelephonyManager();
			return telephonyManager.getSimSerialNumber();
		} else {
			return "";
		}
	}

	public static String getNetworkOperator() {
		if (DeviceInfo2.hasPermission("android.permission.READ_PHONE_STATE")) {
			ensureTelephonyManager();
			return telephonyManager.getNetworkOperator();
		} else {
			return "";
		}
	}

	public static String getSimOperator() {
		if (DeviceInfo2.hasPermission("android.permission.READ_PHONE_STATE")) {
			ensureTelephonyManager();
			return telephonyManager.getSimOperator();
		} else {
			return "";
		}
	}

	/**
	 * Feeds DeviceSnapshot.subscriberId in collectDeviceInfo.
	 */
	private static String getSubscriberId() {
		if (DeviceInfo2.hasPermission("android.permission.READ_PHONE_STATE")) {
			ensureTelephonyManager();
			return telephonyManager.getSubscriberId();
		} else {
			return "";
		}
	}

	public static String getOperatorName() {
		String type = "";
		if (DeviceInfo2.hasPermission("android.permission.READ_PHONE_STATE")) {

			ensureTelephonyManager();
			type = telephonyManager.getNetworkOperatorName();
		}

		return type;
	}

	/**
	 * checkCallingOrSelfPermission also counts the grants of a calling process during an IPC call.
	 */
	public static boolean hasPermission(String perm) {
		if (DianJinStatistics.context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any lookup failure yields the text unknown instead of a number.
	 */
	public static String getAppVersionCode() {
		try {
			PackageManager manager = DianJinStatistics.context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					DianJinStatistics.context.getPackageName(), 0);

			return String.valueOf(info.versionCode);
		} catch (Exception e) {
			return "unknown";
		}
	}

	public static String getAppVersionName() {
		try {
			PackageManager manager = DianJinStatistics.context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					DianJinStatistics.context.getPackageName(), 0);

			return info.versionName;
		} catch (Exception e) {
			return "unknown";

		}
	}

	/**
	 * Returns -1 below API level 9 or on any failure; firstInstallTime is only read inside
	 * InstallTimeHelper after that level check.
	 */
	@SuppressWarnings("deprecation")
	public static long getAppInstallTime() {
		try {
			if (Integer.valueOf(Build.VERSION.SDK).intValue() < 9) {
				return -1;
			}

			return InstallTimeHelper
					.getFirstInstallTime(DianJinStatistics.context);
		} catch (Exception e) {
			return -1;
		}

	}

	public static int getPlatformType() {
		return 0;
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();

	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Format width*height*density, e.g. 480*800*1.5.
	 */
	public static String getScreenInfo() {

		DisplayMetrics dm = DianJinStatistics.context.getResources()
				.getDisplayMetrics();
		if (dm != null) {
			return new StringBuilder().append(dm.widthPixels).append("*")
					.append(dm.heightPixels).append("*").append(dm.density)
					.toString();
		} else {
			return "";
		}

	}

	/**
	 * The telephony network type code indexes networkDes; codes outside 0..15 map to UNKNOWN, and
	 * without READ_PHONE_STATE the result is empty.
	 */
	public static String getNetworkType() {
		String[] networkDes = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
				"EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN",
				"EVDO_B", "LTE", "EHRPD", "HSPAP" };

		String netType = "";
		if (DeviceInfo2.hasPermission("android.permission.READ_PHONE_STATE")) {
			ensureTelephonyManager();
			int type = telephonyManager.getNetworkType();

			if (type >= 0 && type < networkDes.length) {
				netType = networkDes[type];
			} else {
				netType = networkDes[0];
			}

		}
		return netType;
	}

	/**
	 * Builds a new DeviceSnapshot on the calling thread; it can block for up to five seconds
	 * through getMacAddress, and reads system files, storage stats and the preferred APN.
	 */
	static DeviceSnapshot collectDeviceInfo() {
		DeviceSnapshot info = new DeviceSnapshot();
		String[] s = readCpuInfo();

		// All four assignments share one try. s[1] holds the hex digits after "0x", e.g. "a".
		try {
			// A failure on any line leaves it and every later field of this block at its default.
			// For example, an empty variant makes Integer.valueOf throw, so cpuHardware and
			// cpuMaxFrequency stay unset. Float.valueOf trims the trailing newline of the sysfs
			// frequency text.
			info.cpuName = s[0];
			info.cpuVariant = Integer.valueOf(s[1], 16);
			info.cpuHardware = s[2];
			info.cpuMaxFrequency = Float.valueOf(s[3]);
		} catch (Exception e) {
		}

		// The GPU values are fixed strings from getGpuInfo, not read from the device.
		s = getGpuInfo();

		info.gpuVendor = s[0];
		info.gpuRenderer = s[1];

		int[] d = readMemInfo();

		// Values come straight from /proc/meminfo, which reports kB.
		info.memTotal = d[0];
		info.memAvailable = d[1];

		int[] m = getStorageSizes();

		info.dataTotal = m[0];
		info.dataAvailable = m[1];
		info.sdCardTotal = m[2];
		info.sdCardAvailable = m[3];

		info.batteryCapacity = getBatteryCapacity();

		WindowManager wm = (WindowManager)
		DianJinStatistics.context.getSystemService
		(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		// Inches are pixels divided by dots per inch, e.g. 480 px at an xdpi of 240 gives 2.0.
		info.screenWidthInches = metrics.widthPixels / metrics.xdpi;
		info.screenHeightInches = metrics.heightPixels / metrics.ydpi;

		info.densityDpi = metrics.densityDpi;

		info.buildDisplay = Build.DISPLAY;
		info.baseband = "unknown";
		// Baseband stays unknown unless ReflectUtils reports its static method available; that
		// method is invoked with the key gsm.version.baseband.
		if (ReflectUtils.isAvailable()) {
			try {
				info.baseband = (String) ReflectUtils.basebandMethod.invoke(null,
						new Object[] { "gsm.version.baseband" });

			} catch (Exception e) {
				SdkLog.log("fecth base band failed!");
			}
		}
		// Null results leave the snapshot fields untouched, while empty strings are stored as they
		// are.
		String tmp=getImei();
		if (tmp != null) {
			info.imei = tmp;
		}
		tmp=getMacAddress();
		if (tmp != null) {
			info.macAddress = tmp;
		}

		// Sets apn, mcc, mnc and the proxy flag only when the preferred APN row is readable.
		fillCarrierInfo(info);

		info.subscriberId = getSubscriberId();

		info.simSerial = getSimSerial();

		info.idType = getAndroidIdType();

		return info;
	}

	/**
	 * Returns processor, variant hex digits, hardware and max frequency text, each empty when not
	 * found. For each pattern every line is scanned and the last match wins, so on listings that
	 * repeat a field per core the final occurrence is kept.
	 */
	private static String[] readCpuInfo() {
		String[] cpuInfo = { "", "", "", "" };
		for (int i = 0; i < cpuInfo.length; i++) {
			cpuInfo[i] = "";
		}

		String FileName = "/proc/cpuinfo";
		int DEFAULT_BUFFER_SIZE = 1024;
		String ret = "";

		FileReader reader = null;
		BufferedReader bufferedreader = null;
		boolean isSucces = true;
		List<String> list = new ArrayList<String>();
		try {
			reader = new FileReader(FileName);
			bufferedreader = new BufferedReader(reader, DEFAULT_BUFFER_SIZE);
			String str;
			while ((str = bufferedreader.readLine()) != null) {

				list.add(str);

			}

		} catch (FileNotFoundException e) {
			isSucces = false;
			SdkLog.log("file not found exception");
		} catch (IOException e) {
			isSucces = false;
			SdkLog.log("get file content IOException");
		} finally {
			try {
				if (null != bufferedreader) {
					bufferedreader.close();
				}

				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		String[] regix = { "Processor\\s*:\\s*(.*)",
				"CPU\\s*variant\\s*:\\s*0x(.*)", "Hardware\\s*:\\s*(.*)" };

		Pattern pattern = null;
		Matcher m = null;
		// When /proc/cpuinfo could not be read the three parsed fields stay empty, but the
		// frequency is still read below.
		if (isSucces) {
			int count = list.size();

			for (int i = 0; i < 3; i++) {
				pattern = Pattern.compile(regix[i]);

				for (int j = 0; j < count; j++) {
					m = pattern.matcher(list.get(j));
					if (m.find()) {
						cpuInfo[i] = m.toMatchResult().group(1);
					}

				}

			}
		}

		// 读频率
		ret = readFileText("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		cpuInfo[3] = ret;

		return cpuInfo;
	}

	/**
	 * Reads the whole file as text; on any failure it logs and returns what was read so far,
	 * usually empty.
	 */
	private static String readFileText(String fileName) {

		int DEFAULT_BUFFER_SIZE = 1024;
		String ret = "";
		char[] byteread = new char[DEFAULT_BUFFER_SIZE];

		FileReader reader = null;
		BufferedReader bufferedreader = null;
		try {
			reader = new FileReader(fileName);
			bufferedreader = new BufferedReader(reader, DEFAULT_BUFFER_SIZE);
			int len;
			while (-1 != (len = bufferedreader.read(byteread, 0,
					DEFAULT_BUFFER_SIZE))) {

				ret += new String(byteread, 0, len);
			}
			bufferedreader.close();
			reader.close();

		} catch (FileNotFoundException e) {

			SdkLog.log("file not found exception");
		} catch (IOException e) {

			SdkLog.log("get file content IOException");
		}

		return ret;

	}

	private static String[] getGpuInfo() {

		String[] info = { "vendor", "Renderder" };

		return info;
	}

	/**
	 * Returns the first run of digits, e.g. "MemTotal: 1024 kB" gives 1024. A null line, a line
	 * without digits or a number beyond int range gives 0.
	 */
	private static int parseFirstNumber(String line) {
		int num = 0;
		try {
			String s = "";
			Pattern pattern = Pattern.compile("([0-9]+)");

			Matcher m = pattern.matcher(line);
			if (m.find()) {
				s = m.toMatchResult().group(0);
			}

			num = Integer.valueOf(s);
		} catch (Exception e) {

		}

		return num;
	}

	private static int[] readMemInfo() {

		String FileName = "/proc/meminfo";
		int DEFAULT_BUFFER_SIZE = 1024;

		FileReader reader = null;
		BufferedReader bufferedreader = null;

		int[] memInfo = new int[2];
		memInfo[0] = 0;
		memInfo[1] = 0;

		int valArry[] = new int[4];
		for (int i = 0; i < valArry.length; i++) {
			valArry[i] = 0;
		}

		try {
			reader = new FileReader(FileName);
			bufferedreader = new BufferedReader(reader,
					DEFAULT_BUFFER_SIZE);

			for (int i = 0; i < 4; i++) {
				valArry[i] = parseFirstNumber(bufferedreader.readLine());

			}
			// 构造结果
			memInfo[0] = valArry[0];
			memInfo[1] = valArry[1] + valArry[2] + valArry[3];
		} catch (FileNotFoundException e) {

			SdkLog.log("file not found exception");
		} catch (IOException e) {

			SdkLog.log("get file content IOException");
		} finally {

			try {
				if (null != bufferedreader) {
					bufferedreader.close();
				}

				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		return memInfo;

	}

	static int[] getStorageSizes() {
		int[] ret = new int[4];

		StatFs dataFile = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());

		// Multiplying blocks by blockSize/512 counts 512-byte sectors, and halving gives KiB. For
		// example, 1000 blocks of 4096 bytes give 1000*8/2 = 4000. The arithmetic is int, and
		// block sizes below 512 give 0.
		ret[0] = dataFile.getBlockCount() * (dataFile.getBlockSize() / 512) / 2;
		ret[1] = dataFile.getAvailableBlocks()
				* (dataFile.getBlockSize() / 512) / 2;

		StatFs sdcardFile = new StatFs(Environment
				.getExternalStorageDirectory().getAbsolutePath());

		ret[2] = sdcardFile.getBlockCount()
				* (sdcardFile.getBlockSize() / 512) / 2;
		ret[3] = sdcardFile.getAvailableBlocks()
				* (sdcardFile.getBlockSize() / 512) / 2;

		return ret;
	}

	/**
	 * Takes the first digits after optional leading whitespace; a missing file or unparsable text
	 * leaves 0.
	 */
	static int getBatteryCapacity() {

		int cap = 0;

		String content = readFileText("/sys/class/power_supply/battery/full_bat");

		Pattern pattern = Pattern.compile("\\s*([0-9]+)");

		Matcher m = pattern.matcher(content);
		if (m.find()) {
			content = m.toMatchResult().group(1);
			try {
				cap = Integer.valueOf(content);
			} catch (Exception e) {

			}

		}

		return cap;
	}

	/**
	 * Proceeds only when the URI read permission is granted. It reads apn, mcc, mnc and proxy from
	 * the first row, and a non-blank proxy sets apnProxyEnabled. The cursor is closed on every
	 * non-null path.
	 */
	private static void fillCarrierInfo(DeviceSnapshot info) {
		final Uri PREFERRED_APN_URI = Uri
				.parse("content://telephony/carriers/preferapn");

		if (PackageManager.PERMISSION_GRANTED == DianJinStatistics.context
				.checkCallingOrSelfUriPermission(PREFERRED_APN_URI,
						Intent.FLAG_GRANT_READ_URI_PERMISSION)) {
			// 只读取第一条
			Cursor cr = DianJinStatistics.context.getContentResolver().query(PREFERRED_APN_URI,
					null, null, null, null);

			if (null == cr) {
				SdkLog.log("No prefered apn...");
			} else if (cr.moveToFirst()) {
				try {
					info.apn = getColumnString(cr, "apn");
					info.mcc = getColumnString(cr, "mcc");
					info.mnc = getColumnString(cr, "mnc");

					String proxy = getColumnString(cr, "proxy");

					if (proxy != null && !proxy.trim().equals("")) {
						info.apnProxyEnabled = true;

					}
				} finally {
					if (null != cr) {
						cr.close();
					}
				}
			} else {
				cr.close();
			}
		}
	}

	private static String getColumnString(Cursor cr, String colName) {
		return cr.getString(cr.getColumnIndex(colName));
	}

	/**
	 * Any failure here, including a missing package, prints the trace and returns -1.
	 */
	static class InstallTimeHelper {
		static long getFirstInstallTime(
				Context context) {

			try {
				return context
						.getPackageManager()
						.getPackageInfo(context.getPackageName(),
								PackageManager.GET_SIGNATURES).firstInstallTime;
			} catch (Exception e) {
				e.printStackTrace();
				return -1L;
			}
		}

	}

}
