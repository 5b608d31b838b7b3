/*
 * Classifies the current connection as Wi-Fi or mobile through ConnectivityManager, returning one
 * of the two int constants declared at the bottom of the class.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * this class is for get the network status <br/>
 * it contain two static field type <br/>
 * field WIFI is define the type of network that WIFI <br/>
 * field MOBILE is define the type of network that Mobile DATA
 * network
 */
public class NetworkUtil {
	/**
	 * get the current network type
	 * 
	 * @param cx
	 *            the context
	 * @return {@link #WIFI} if the active network is WIFI, otherwise {@link #MOBILE}
	 */
	public static int getNetworkType(Context cx) {
		ConnectivityManager connManager = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// A null active network, meaning no connection at all, also falls through to MOBILE,
			// so MOBILE does not prove that mobile data is available.
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
				return WIFI;
			} else {
				return MOBILE;
			}
		}
		// Reached only when the connectivity service is unavailable; the result is the same as for
		// a non-Wi-Fi network.
		return MOBILE;
	}

	/**
	 * type of WIFI network source
	 */
	public static final int WIFI = 1;

	/**
	 * type of Mobile Data network source
	 */
	public static final int MOBILE = 2;
}
