/*
 * Classifies the device's connectivity: Wi-Fi connection checks, mobile country and network codes
 * split from the SIM operator string, and a numeric network type code taken from a fixed
 * name-to-code table. The methods keep no state apart from that table, which is filled once when
 * the class loads.
 */
package com.welrarel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;

public final class NetworkUtils {
	/**
	 * getNetworkType only reads names present here, so each lookup unboxes a non-null Integer.
	 */
	private static HashMap<String, Integer> networkTypeCodes = new HashMap<String, Integer>();

	static {
		networkTypeCodes.put("UNKNOWN", 0);
		networkTypeCodes.put("CSD", 1);
		networkTypeCodes.put("WCDMA", 2);
		networkTypeCodes.put("LAN", 3);
		networkTypeCodes.put("CDMA2000", 4);
		networkTypeCodes.put("GPRS", 5);
		networkTypeCodes.put("HSCSD", 6);
		networkTypeCodes.put("EDGE_GPRS", 7);
		networkTypeCodes.put("WLAN", 8);
		networkTypeCodes.put("Bluetooth", 9);
		networkTypeCodes.put("Virtual", 10);
		networkTypeCodes.put("VirtualVPN", 11);
		networkTypeCodes.put("WCDMACSD", 12);

	}

	/**
	 * Checks whether the active network is a connected Wi-Fi network.
	 * 
	 * @param cm
	 *            ConnectivityManager
	 * @return whether the wifi is connected
	 */
	public static boolean isWifiConnected(ConnectivityManager cm) {
		// Returns false when there is no active network, when it is not Wi-Fi, or when Wi-Fi is
		// active but not yet connected.
		boolean wifiConnect = false;
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)) {

			wifiConnect = activeNetInfo.isConnected();
		}
		return wifiConnect;
	}

	/**
	 * Checks for Connected\Connecting state of the active network.
	 * 
	 * @param cm
	 *            ConnectivityManager
	 * @return {@code true} if the active network is connected or connecting.
	 */
	public static boolean isConnectedOrConnecting(ConnectivityManager cm) {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * 
	 * @param tm
	 *            TelephonyManager
	 * @return MCC code
	 */
	public static String getMobileCountryCode(TelephonyManager tm) {
		// The SIM operator string is the MCC followed by the MNC, so its first three characters
		// are the country code; "31026" gives "310". Operator strings starting with "eti" give
		// "424", and an empty or shorter string gives "0".
		final String netw_plmn = tm.getSimOperator(); // PLMN = MCCMNC
		final String MNC = "MCC- " + netw_plmn;
		String mcc;
		if (!TextUtils.isEmpty(netw_plmn) && netw_plmn.length() >= 3) {
			mcc = netw_plmn.startsWith("eti") ? "424" : netw_plmn.substring(0,
					3);
		} else {
			mcc = "0";
		}
		return mcc;
	}

	/**
	 * 
	 * @param tm
	 *            TelephonyManager
	 * @return MNC code
	 */
	public static String getMobileNetworkCode(TelephonyManager tm) {
		final String netw_plmn = tm.getSimOperator(); // PLMN = MCCMNC
		final String MNC = "MNC- " + netw_plmn;
		String mnc;
		// The network code is everything after the first three characters, two or three digits;
		// "31026" gives "26". At least four characters are required, otherwise the result is "0".
		if (!TextUtils.isEmpty(netw_plmn) && netw_plmn.length() >= 4) {
			mnc = netw_plmn.startsWith("eti") ? "02" : netw_plmn.substring(3);
		} else {
			mnc = "0";
		}
		return mnc;
	}

	/**
	 * Checks for currently active network.
	 * 
	 * @return The type of network.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		int networkCode = 0;

		// No active network maps to UNKNOWN, code 0.
		if (netInfo == null) {
			networkCode = networkTypeCodes.get("UNKNOWN");
		} else {
			int netSubType = netInfo.getSubtype();
			int netType = netInfo.getType();
			final String bearer = "bearer type: " + netSubType;
			// Branches are tried in order, and each needs a connected network. Connected Wi-Fi
			// gives WLAN (8); mobile HSDPA, HSPA, HSPA+ or, from Honeycomb on, LTE gives WCDMA
			// (2); EDGE gives EDGE_GPRS (7), GPRS gives GPRS (5) and CDMA gives CDMA2000 (4).
			// Anything else, including UMTS or a network still connecting, is UNKNOWN (0).
			if (netType == ConnectivityManager.TYPE_WIFI
					&& netInfo.isConnected()) {
				networkCode = networkTypeCodes.get("WLAN");
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& (netSubType == TelephonyManager.NETWORK_TYPE_HSDPA
							|| netSubType == TelephonyManager.NETWORK_TYPE_HSPA
							|| netSubType == TelephonyManager.NETWORK_TYPE_HSPAP || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && netSubType == TelephonyManager.NETWORK_TYPE_LTE))
					&& netInfo.isConnected()) {
				networkCode = networkTypeCodes.get("WCDMA");
			} else if ((netType == ConnectivityManager.TYPE_MOBILE && netSubType == TelephonyManager.NETWORK_TYPE_EDGE)
					&& netInfo.isConnected()) {
				networkCode = networkTypeCodes.get("EDGE_GPRS");
			} else if ((netType == ConnectivityManager.TYPE_MOBILE && netSubType == TelephonyManager.NETWORK_TYPE_GPRS)
					&& netInfo.isConnected()) {
				networkCode = networkTypeCodes.get("GPRS");
			} else if ((netType == ConnectivityManager.TYPE_MOBILE && netSubType == TelephonyManager.NETWORK_TYPE_CDMA)
					&& netInfo.isConnected()) {
				networkCode = networkTypeCodes.get("CDMA2000");
			}

			 else {
				networkCode = networkTypeCodes.get("UNKNOWN");
			}

		}
		return networkCode;
	}
}
