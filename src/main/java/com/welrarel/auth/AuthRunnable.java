/*
 * Runs one auth round on a background thread. It fetches the response from AuthProvider, stores it
 * under AUTH_STRING in the session's preferences, parses it, and reports either
 * onRegisterRequested or onAuthError to the session listener. Unexpected failures are reported
 * with code 9, "Network Error".
 */
package com.welrarel.auth;

import android.os.Process;

import com.welrarel.exceptions.NetworkException;
import com.welrarel.exceptions.ParseErrorException;

final class AuthRunnable implements Runnable {
	final AuthSession owner;

	AuthRunnable(AuthSession auth) {
		owner = auth;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Thread.currentThread().setName("AuthThread");
		try {
			byte[] response = owner.authProvider.getAuthResponse();
			if (response != null) {
				final String data = new String(response);
				// commit writes synchronously on this background thread.
				owner.prefs.edit().putString("AUTH_STRING", data).commit();
			}
			final String text = new String(response);
			try {
				final ResponseParser instance = ResponseParser.getInstance();
				instance.parse(new String(text));
				if (owner.listener != null) {
					if (instance.hasError()) {
						// The listener receives the message text for the parsed code, not the
						// number.
						owner.listener.onAuthError(AuthErrors.getMessage(instance.getErrorCode()));
					} else {
						owner.listener.onRegisterRequested();
					}
				}
			} catch (NetworkException e) {
				try {
					owner.listener.onAuthError(AuthErrors.getMessage(e.getCode()));
				} catch (Exception ignored) {
				}
			} catch (ParseErrorException e) {
				try {
					owner.listener.onAuthError(AuthErrors.getMessage(e.getCode()));
				} catch (Exception ignored) {
				}
			} catch (NullPointerException npe) {
				// A NullPointerException raised during parsing or listener calls is reported as
				// code 9.
				try {
					owner.listener.onAuthError(AuthErrors.getMessage(9));
				} catch (Exception igogred) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (owner.listener != null) {
				owner.listener.onAuthError(AuthErrors.getMessage(9));
			}
		}
	}
}
