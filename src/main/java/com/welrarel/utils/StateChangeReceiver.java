/*
 * Forwards dialer state changes to the host screen. The SipEngine.DialerState and an error code
 * are read from the broadcast; WelrarelDialerActivity receives the state alone, while CallDialog2
 * also receives the code.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.sip.SipEngine;

/**
 * Dialer state change Receiver.
 * 
 */
final class StateChangeReceiver extends BroadcastReceiver {
	final CallStateReceivers owner;

	StateChangeReceiver(CallStateReceivers owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.welrarel.bdcall.state.change")) {
			SipEngine.DialerState state = (SipEngine.DialerState) intent
					.getSerializableExtra("com.welrarel.bdcall.dialer.state.value");
			// The error code is read under this exact key, and it defaults to 0 when the extra is
			// absent.
			int errorCode = intent.getIntExtra(
					"com.welrarel.bdcall.dialer.sate.error.code", 0);
			if (owner.activity instanceof WelrarelDialerActivity) {
				((WelrarelDialerActivity) owner.activity)
						.onDialerStateChanged(state);
			} else if (owner.activity instanceof CallDialog2) {
				((CallDialog2) owner.activity).onDialerStateChanged(state,
						errorCode);
			}

		}

	}

}
