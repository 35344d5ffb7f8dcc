/*
 * On each connectivity change, recomputes the service's networkAvailable flag from the
 * ConnectivityManager. It reconnects without forcing a refresh only when the network goes from
 * unavailable to available, and then always has the service check the network.
 */
package com.welrarel.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welrarel.utils.NetworkUtils;

/**
 * Keeps SipService.networkAvailable up to date and connects again when the network comes back.
 */
final class NetworkReceiver extends BroadcastReceiver {
	private final SipService service;

	NetworkReceiver(SipService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			boolean wasAvailable = service.networkAvailable;
			service.networkAvailable = NetworkUtils
					.isConnectedOrConnecting((ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE));
			// Staying up or staying down does not reconnect, so repeated broadcasts cause no extra
			// sign-ins.
			if (!wasAvailable && service.networkAvailable) {
				service.reconnect(false);
			}
			service.checkNetwork();
		}
	}
}
