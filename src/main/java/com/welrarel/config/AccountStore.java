/*
 * Copies the account saved by AccountPreference, along with the device id, into the AccountInfo
 * that getInstance returns. The constructor is private, so load() is the only way to get a store.
 */
package com.welrarel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.welrarel.sip.AccountInfo;

/**
 * Reads the account that the account screen saved into AccountInfo.
 */
public final class AccountStore {
	private final AccountInfo accountInfo;

	private AccountStore(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	/**
	 * Loads operator code, user and password from "account_prefs" and the device id where the
	 * phone state may be read. An empty or non-numeric operator code loads as 0.
	 */
	public static AccountStore load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("account_prefs",
				Context.MODE_PRIVATE);
		AccountInfo info = AccountInfo.getInstance();
		int accountId;
		try {
			// "" or text such as "12a" fails to parse and gives 0. The account screen trims on
			// save, so surrounding spaces are not present.
			accountId = Integer.parseInt(prefs.getString("operator_code", ""));
		} catch (NumberFormatException e) {
			accountId = 0;
		}
		info.setAccountId(accountId);
		info.setUsername(prefs.getString("username", ""));
		info.setPassword(prefs.getString("password", ""));
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			// A null device id is stored as "". Without permission to read phone state, the
			// SecurityException is caught and no device id is set here.
			info.setDeviceId(deviceId == null ? "" : deviceId);
		} catch (SecurityException ignored) {
		}
		return new AccountStore(info);
	}

	public final AccountInfo getAccountInfo() {
		return accountInfo;
	}
}
