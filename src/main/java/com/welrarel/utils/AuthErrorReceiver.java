/*
 * Relays authentication error broadcasts to the owning dialer screen. The error text is read from
 * the intent and passed to onAuthError only when the owner's host is a WelrarelDialerActivity; any
 * other host ignores it.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.WelrarelDialerActivity;

/**
 * Auth error Receiver.
 * 
 */
final class AuthErrorReceiver extends BroadcastReceiver {
	final CallStateReceivers owner;

	AuthErrorReceiver(CallStateReceivers owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.welrarel.bdcall.auth.error")) {
			String error = intent
					.getStringExtra("com.welrarel.bdcall.dialer.state.value");
			if (owner.activity instanceof WelrarelDialerActivity) {
				((WelrarelDialerActivity) owner.activity).onAuthError(error);
			}
		}

	}

}
