/*
 * Turns a balance response broadcast into a formatted dollar amount through Methods.formatBalance
 * and shows it on the dialer screen.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.WelrarelDialerActivity;

/**
 * Balance info checking receiver.
 * 
 */
final class BalanceReceiver extends BroadcastReceiver {
	final CallStateReceivers owner;

	BalanceReceiver(CallStateReceivers owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.welrarel.bdcall.balance.response")) {
			String response = intent.getStringExtra("com.welrarel.bdcall.balance.data")
					.trim();
				// Any exception from formatting or display is swallowed, so a balance that cannot
				// be parsed leaves the shown value unchanged.
				try{
					((WelrarelDialerActivity) owner.activity)
						.showBalance(Methods.formatBalance(response));
				}catch(Exception e)
				{
					
				}
		}

	}

}
