/*
 * Runs the auth on a separate thread. It creates the service's AuthSession if none exists yet,
 * reports the authenticating state to the service, then asks the session to refresh with the flag
 * given at construction.
 */
package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_AUTHENTICATING;

import com.welrarel.auth.AuthSession;

/**
 * Starts the auth off the caller's thread. The service's auth session is created on the first
 * connect, with the service as both listener and context.
 */
final class ConnectThread extends Thread {
	private final SipService service;
	private final boolean refresh;

	ConnectThread(SipService service, boolean refresh) {
		super("ConnectThread");
		this.service = service;
		this.refresh = refresh;
	}

	@Override
	public final void run() {
		if (service.authSession == null) {
			service.authSession = new AuthSession(service, service);
		}
		service.onDialerState(STATE_AUTHENTICATING, 0);
		service.authSession.refreshAuth(refresh);
	}
}
