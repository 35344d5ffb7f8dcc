/*
 * Holds the account settings for the whole process. getInstance creates the single shared instance
 * on first use, under the class lock, and callers fill and read it through the accessors. Only the
 * operator code, user, password and device id have setters. Quality, volume, server host and the
 * two suppression flags always keep their initial values here. isValid is the check that the
 * sign-in data is complete.
 */
package com.welrarel.sip;

/**
 * The account the dialer signs in with: operator code, user, password and device id, filled by
 * AccountStore. The audio settings keep their defaults.
 */
public final class AccountInfo {
	private static AccountInfo instance = null;

	private int accountId = 0;
	private String username = "";
	private String password = "";
	private String deviceId = "";
	private int quality = 1;
	private float volume = 1.0f;
	private String serverHost = "";
	private boolean silenceSuppression = false;
	private boolean echoSuppression = false;

	private AccountInfo() {
	}

	public static synchronized AccountInfo getInstance() {
		if (instance == null) {
			instance = new AccountInfo();
		}
		return instance;
	}

	/**
	 * The operator code.
	 */
	public final int getAccountId() {
		return accountId;
	}

	public final void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public final String getUsername() {
		return username;
	}

	public final void setUsername(String username) {
		this.username = username;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * True when an operator code, a user and a password are present.
	 */
	public final boolean isValid() {
		// Null or empty strings fail, and so does an operator code of 0 or below. The starting
		// value is 0, so a fresh instance is never valid until setAccountId gives a positive code.
		return accountId > 0 && username != null && username.length() > 0
				&& password != null && password.length() > 0;
	}

	public final int getQuality() {
		return quality;
	}

	public final float getVolume() {
		return volume;
	}

	public final String getServerHost() {
		return serverHost;
	}

	public final boolean isSilenceSuppression() {
		return silenceSuppression;
	}

	public final boolean isEchoSuppression() {
		return echoSuppression;
	}
}
