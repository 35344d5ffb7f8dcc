/*
 * A Binder that keeps the service it was made for and returns that same object from getService to
 * bound clients.
 */
package com.welrarel.sip;

import android.os.Binder;

/**
 * Gives bound clients the service itself.
 */
public final class SipBinder extends Binder {
	private final SipService service;

	SipBinder(SipService service) {
		this.service = service;
	}

	public final SipService getService() {
		return service;
	}
}
