package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.WelrarelDialerActivity;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Balance info checking receiver.
 * 
 */
final class BalanceReceiver extends BroadcastReceiver {
	final CallStateReceivers owner;

	BalanceReceiver(CallStateReceivers owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.welrarel.bdcall.balance.response")) {
			String response = intent.getStringExtra("com.welrarel.bdcall.balance.data")
					.trim();
				Currency cd = Currency.getInstance("USD");
				NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
				nf.setCurrency(cd);
				double amount = -1;
				try{
					Pattern r = Pattern.compile("(?!=\\d\\.\\d\\.)([\\d.]+)");
					// Now create matcher object.
					Matcher m = r.matcher(response);
					if (m.find()) {
						amount = Double.parseDouble(m.group(1));
					}
					((WelrarelDialerActivity) owner.activity)
						.showBalance(nf.format(amount));
				}catch(Exception e)
				{
					
				}
		}

	}

}
