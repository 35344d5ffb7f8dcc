/*
 * Owns the four dialer broadcast receivers and registers them against one host activity. Each
 * receiver keeps a reference back to this object and reads its activity field when a broadcast
 * arrives to decide which screen method to call. registerReceivers and unregisterReceivers must be
 * paired on the same instance.
 */
package com.welrarel.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;

public final class CallStateReceivers {
	Activity activity;
	private BroadcastReceiver stateChangeReceiver = new StateChangeReceiver(this);
	private BroadcastReceiver balanceReceiver = new BalanceReceiver(this);
	private BroadcastReceiver errorReceiver = new StateErrorReceiver(this);
	private BroadcastReceiver authErrorReceiver = new AuthErrorReceiver(this);

	/**
	 * Only a WelrarelDialerActivity or CallDialog2 host is kept. Any other host leaves activity
	 * null, and registering then fails with a NullPointerException.
	 */
	public CallStateReceivers(Activity host) {
		if (host instanceof WelrarelDialerActivity || host instanceof CallDialog2) {
			activity = host;
		}
	}

	/**
	 * Registers the dialer broadcast receivers.
	 * 
	 */
	public void registerReceivers() {
		activity.registerReceiver(stateChangeReceiver, new IntentFilter(
				"com.welrarel.bdcall.state.change"));
		activity.registerReceiver(errorReceiver, new IntentFilter(
				"com.welrarel.bdcall.state.error"));
		// The auth error and balance receivers are registered only for the main dialer.
		// Unregistering repeats the same check, so it only removes receivers that were registered.
		if (activity instanceof WelrarelDialerActivity) {
			activity.registerReceiver(authErrorReceiver, new IntentFilter(
					"com.welrarel.bdcall.auth.error"));
			activity.registerReceiver(balanceReceiver, 
					new IntentFilter("com.welrarel.bdcall.balance.response"));
		}
	}

	/**
	 * Unregisters the dialer broadcast receivers.
	 * 
	 */
	public void unregisterReceivers() {
		activity.unregisterReceiver(stateChangeReceiver);
		activity.unregisterReceiver(errorReceiver);
		if (activity instanceof WelrarelDialerActivity) {
			activity.unregisterReceiver(authErrorReceiver);
			activity.unregisterReceiver(balanceReceiver);
		}
	}
}
