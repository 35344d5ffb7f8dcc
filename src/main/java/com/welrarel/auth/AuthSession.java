/*
 * Holds one session's listener, AuthProvider, RegistrationClient and engine registrar. refreshAuth
 * starts an AuthRunnable, which reads listener, authProvider and prefs through package access.
 * getSessionInfo runs the registration handshake on the caller's thread. restartEngine stops any
 * current EngineRegistrar and builds a new one around the given SipEngine.
 */
package com.welrarel.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrarel.callback.AuthListener;
import com.welrarel.config.ConfigSource;
import com.welrarel.sip.SipEngine;

public final class AuthSession {
	private RegistrationClient registrationClient;
	private EngineRegistrar engine;
	private Context context;
	AuthListener listener;
	AuthProvider authProvider;
	SharedPreferences prefs;

	public AuthSession(final AuthListener listener, final Context context) {
		this.context = context;
		this.listener = listener;
		this.registrationClient = new RegistrationClient(context);
		this.authProvider = new AuthProvider(context);
		// This is the "PREF_AUTH" file, not AuthProvider's "AUTH_PREF"; AuthRunnable writes
		// AUTH_STRING here.
		this.prefs = context.getSharedPreferences("PREF_AUTH", Context.MODE_PRIVATE);
	}

	public final void refreshAuth(final boolean reset) {
		if (reset) {
			// On reset, the stored response is emptied before the new thread starts.
			prefs.edit().putString("AUTH_STRING", "").commit();
		}
		// Every call starts a new thread, so rounds from repeated calls can overlap.
		new Thread(new AuthRunnable(this)).start();
	}

	public final EngineRegistrar getEngine() {
		return engine;
	}
	
	public final void pauseEngine(){
		if(engine != null)
		engine.pause();
	}

	public final void clearListener() {
		this.listener = null;
	}

	public final void stop(){
		releaseEngine();
	}

	public final void startEngine(final SipEngine engine) {
		restartEngine(engine);
	}
	
	public final void releaseEngine(){
		try {
			if (engine != null) {
				engine.stop();
				// The field is cleared only when stop returns normally; if stop throws, the old
				// registrar stays set.
				this.engine = null;
			}
		} catch (Exception ignored) {
		}
	}
	
	public final ConfigSource getSessionInfo()
	{
		// This blocks on UDP I/O for up to five sends, each waiting ten seconds for a reply.
		return registrationClient.performRegistration();
	}
	
	public final void restartEngine(final SipEngine engine)
	{
		if(engine != null)
		{
			releaseEngine();
			// After releaseEngine the field is normally null. The stopped check covers a registrar
			// that is kept because its stop threw.
			if (this.engine == null) {
				this.engine = new EngineRegistrar(registrationClient, engine);
			}

			else if (this.engine.stopped) {
				this.engine = new EngineRegistrar(registrationClient, engine);
			}
		}
			
	}
	
}
