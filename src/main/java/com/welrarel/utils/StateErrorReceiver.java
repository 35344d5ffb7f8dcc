/*
 * Forwards dialer error broadcasts to the host screen, passing the error message text to
 * onDialerError of whichever of WelrarelDialerActivity or CallDialog2 the owner holds.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;

/**
 * Dialer state error Receiver.
 * 
 */
final class StateErrorReceiver extends BroadcastReceiver {
	final CallStateReceivers owner;

	StateErrorReceiver(CallStateReceivers owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.welrarel.bdcall.state.error")) {
			// The message is null when the sender omitted the extra, and it is passed on
			// unchanged.
			String error = intent.getStringExtra("com.welrarel.bdcall.dialer.error.msg");
			if (owner.activity instanceof WelrarelDialerActivity) {
				((WelrarelDialerActivity) owner.activity).onDialerError(error);
			} else if (owner.activity instanceof CallDialog2) {
				((CallDialog2) owner.activity).onDialerError(error);
			}

		}

	}

}
