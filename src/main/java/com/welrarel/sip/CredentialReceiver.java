/*
 * Listens for the credential-changed broadcast. On it, the service's account store is replaced by
 * a fresh load from the application context, and the service reconnects with refresh set to true;
 * other actions are ignored.
 */
package com.welrarel.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.config.AccountStore;

/**
 * Reloads the account after the account screen saved it and connects with a fresh auth.
 */
final class CredentialReceiver extends BroadcastReceiver {
	private final SipService service;

	CredentialReceiver(SipService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.welrarel.bdcall.dialer.credential.changed".equals(intent
				.getAction())) {
			service.accountStore = AccountStore.load(service
					.getApplicationContext());
			service.reconnect(true);
		}
	}
}
