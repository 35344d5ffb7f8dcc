/*
 * Runs as a sticky Android service that owns the SipEngine, hands a binder to bound clients, and
 * turns engine and auth callbacks into broadcasts. onCreate reads the application's initialized
 * flag, loads the account store, samples connectivity and registers receivers for connectivity and
 * credential changes; onDestroy unregisters them. onRegisterRequested replaces the engine and
 * starts registration. onDialerState records the last state, the registration time and the
 * connectPending flag, which getState, checkRegistrationExpiry and the balance request read.
 * Call-control methods forward to the engine and do nothing, or return false, while it is null.
 */
package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_AUTHENTICATING;
import static com.welrarel.sip.SipEngine.DialerState.STATE_AUTH_ERROR;
import static com.welrarel.sip.SipEngine.DialerState.STATE_CALL_END;
import static com.welrarel.sip.SipEngine.DialerState.STATE_CONNECTED;
import static com.welrarel.sip.SipEngine.DialerState.STATE_CONNECTING;
import static com.welrarel.sip.SipEngine.DialerState.STATE_NETWORK_ERROR;
import static com.welrarel.sip.SipEngine.DialerState.STATE_NO_NETWORK;
import static com.welrarel.sip.SipEngine.DialerState.STATE_REGISTERED;
import static com.welrarel.sip.SipEngine.DialerState.STATE_UNREGISTERED;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.auth.AuthSession;
import com.welrarel.callback.AuthListener;
import com.welrarel.callback.DialerListener;
import com.welrarel.config.AccountStore;
import com.welrarel.config.ConfigSource;
import com.welrarel.config.CryptoConfig;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.utils.NetworkUtils;

public class SipService extends Service implements
		AuthListener, DialerListener {

	/**
	 * Stays true until onCreate copies the application's value; it decides which SipEngine
	 * constructor is used.
	 */
	private boolean initialized = true;

	SipEngine engine;
	private IBinder binder;
	private SharedPreferences prefs;
	private String authError;
	AuthSession authSession;
	AccountStore accountStore;
	private String balance;
	private CryptoConfig cryptoConfig;
	private ConfigSource configSource;

	/**
	 * Set after a REGISTERED report and cleared by CONNECTING, UNREGISTERED, CONNECTED, CALL_END
	 * and connect, so the balance is requested only on the first REGISTERED after a clear.
	 */
	private boolean connectPending;
	boolean networkAvailable;
	boolean connected;
	/**
	 * Time of the last REGISTERED report in milliseconds, or -1 before any, which skips the expiry
	 * check.
	 */
	private long registeredAt = -1;
	/**
	 * Last reported state; getState returns it only while no engine exists.
	 */
	private SipEngine.DialerState dialerState = STATE_AUTHENTICATING;

	private int retryCount = 0;

	private BroadcastReceiver networkReceiver = new NetworkReceiver(this);

	private BroadcastReceiver credentialReceiver = new CredentialReceiver(this);

	public SipService() {
		authError = "";
		balance = "";
		connectPending = false;
	}

	/**
	 * Creates the binder on first bind and returns the same instance afterwards.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new SipBinder(this);
		}
		return binder;
	}

	public final AccountInfo getAccountInfo() {
		if (accountStore != null)
			return accountStore.getAccountInfo();
		else
			return null;
	}

	/**
	 * Returns false when no engine exists or the registrar throws, and true otherwise; true means
	 * only that the call did not throw.
	 */
	public final boolean sendMessage(String remoteParty, String message,
			long id) {
		if (engine != null) {

			try {
				engine.getRegistrar().sendMessage(remoteParty, message, id);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public final void hangUp() {
		if (engine != null) {
			// Locks the object engine.state holds at this moment, so other code synchronizing on
			// that same value waits for the hang-up.
			synchronized (engine.state) {
				engine.hangUp();
			}
		}
	}

	/**
	 * Forces a fresh registration once the last registration is more than 100000 ms (100 s) old.
	 * For example, registered at t=0 and checked at t=100001 leads to a new REGISTER. Without an
	 * engine it reports STATE_UNREGISTERED instead. Nothing happens while the network is down.
	 */
	final void checkRegistrationExpiry() {
		if (networkAvailable) {
			if (engine != null && registeredAt != -1) {
				if (System.currentTimeMillis() - registeredAt > 100000L) {
					engine.refreshRegistration();
				}
			} else if (engine == null) {
				onDialerState(STATE_UNREGISTERED, 0);
			}
		}
	}

	public final void checkNetwork() {
		if (!networkAvailable) {
			onDialerState(STATE_NO_NETWORK, 0);
		} else {
			checkRegistrationExpiry();
		}
	}

	public final void sendDtmf(byte value) {
		// Silently does nothing when there is no RTP channel.
		if (engine != null && engine.getSession().getRtpChannel() != null) {
			engine.getSession().getRtpChannel().sendDigit(value);
		}
	}
	
	public final void setMuted(boolean mute) {
		if (engine != null && engine.getSession().getRtpChannel() != null) {
			try {
				// Any failure while muting is swallowed.
				engine.getSession().getRtpChannel().setMuted(mute);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.initialized = ((WelrarelApplication) getApplication())
				.isInitialized();

		prefs = getSharedPreferences("PREF_AUTH", Context.MODE_PRIVATE);
		accountStore = AccountStore
				.load(getApplicationContext());
		// Initial connectivity, sampled once at creation.
		this.networkAvailable = NetworkUtils
				.isConnectedOrConnecting((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(credentialReceiver, new IntentFilter(
				"com.welrarel.bdcall.dialer.credential.changed"));
	}

	public final SipEngine.DialerState getState() {
		// A lost network overrides any engine state.
		if (!networkAvailable)
			return STATE_NO_NETWORK;
		if (engine == null) {
			return dialerState;
		} else {
			return engine.state;
		}
	}

	public final String getAuthError() {
		return authError;
	}

	public final void setEngineState(SipEngine.DialerState state) {
		if (this.engine != null)
			this.engine.state = state;
	}

	public final void reconnect(boolean reset) {
		connect(reset);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Unlike onDestroy, this also clears the auth listener and stops the service; the receivers
	 * stay registered until onDestroy runs.
	 */
	public final void shutdown() {
		if (authSession != null) {
			authSession.stop();
			authSession.clearListener();
		}
		if (engine != null) {
			try {
				engine.finalize();
			} catch (Throwable ignore) {
			}
		}
		stopSelf();
	}

	/**
	 * connectPending is cleared before the network check, so the next REGISTERED requests the
	 * balance again. The connection work runs on a ConnectThread.
	 */
	private void connect(boolean refresh) {
		this.connectPending = false;
		if (!networkAvailable) {
			onDialerState(STATE_NO_NETWORK, 0);
		} else {
			new ConnectThread(this, refresh).start();
		}
	}

	@Override
	public void onDestroy() {
		if (authSession != null) {
			authSession.stop();
		}
		if (engine != null) {
			try {
				engine.finalize();
			} catch (Throwable ignore) {
			}
		}
		unregisterReceiver(networkReceiver);
		unregisterReceiver(credentialReceiver);
		super.onDestroy();
	}

	public final SipEngine getEngine() {
		return engine;
	}

	/**
	 * Needs accountStore to be non-null. An invalid account does nothing, not even a state report.
	 * The old engine is released from the session and STATE_CONNECTING is reported before session
	 * info is fetched. A missing session info or crypto config then ends with STATE_NETWORK_ERROR
	 * before the previous engine is finalized; so does an engine that can't be made or registered,
	 * after it, with no engine left.
	 */
	@Override
	public final void onRegisterRequested() {
		this.authError = "";
		AccountInfo account = accountStore.getAccountInfo();

		if (account.isValid()) {
			// The session drops the old engine before a new one is built.
			this.authSession.releaseEngine();

			onDialerState(STATE_CONNECTING, 0);

			if (initialized) {
				configSource = this.authSession.getSessionInfo();
				if (configSource == null) {
					onDialerState(STATE_NETWORK_ERROR, 0);
					return;
				}

				cryptoConfig = configSource.getCryptoConfig();
				if (cryptoConfig == null) {
					onDialerState(STATE_NETWORK_ERROR, 0);
					return;
				}
			}

			if (engine != null) {
				try {
					engine.finalize();
				} catch (Throwable ignore) {
				}
				engine = null;
			}

			try {
				// initialized selects the full constructor, which takes the session config and
				// the handshake's source port. Otherwise the reduced constructor is used.
				if (initialized) {
					engine = new SipEngine(getApplicationContext(), account,
							this, authSession, configSource,
							configSource.getVpnParams().getSourcePort());
					// Only the engine built by the full constructor is handed back to the session.
					this.authSession.restartEngine(engine);
				} else {
					engine = new SipEngine(getApplicationContext(), this,
							authSession);
				}
				engine.register();
			} catch (Exception e) {
				e.printStackTrace();
				onDialerState(STATE_NETWORK_ERROR, 0);
			}
		}
	}

	@Override
	public final void onAuthError(String error) {
		this.authError = error;

		// -1 marks an auth failure in the error-code extra, where the other reports here pass 0.
		onDialerState(STATE_AUTH_ERROR, -1);

		Intent intent = new Intent("com.welrarel.bdcall.auth.error");
		intent.putExtra("com.welrarel.bdcall.dialer.state.value", error);
		sendBroadcast(intent);
	}

	@Override
	public final void onDialerState(DialerState state, int errorCode) {
		DialerState lastState = dialerState;
		// While still authenticating, an unregistered report is ignored
		if (lastState == STATE_AUTHENTICATING) {
			if (state == STATE_UNREGISTERED) {
				return;
			}
		} else if (state == STATE_CONNECTING) {
			connectPending = false;
		} else if (state == STATE_UNREGISTERED) {
			connectPending = false;
		}

		dialerState = state;

		// Trace: a REGISTERED report with connectPending false sends the balance request and sets
		// the flag. A second REGISTERED then sends nothing until CONNECTING, UNREGISTERED,
		// CONNECTED, CALL_END or connect clears it.
		if (state == STATE_REGISTERED) {
			registeredAt = System.currentTimeMillis();
			retryCount = 0;
			if (!connectPending)
				if (engine != null) {
					engine.sendBalance();
				}

			connectPending = true;
		} else if (state == STATE_CONNECTED) {
			connected = true;
			connectPending = false;
		} else if (state == STATE_CALL_END) {
			connected = false;
			connectPending = false;
		}

		// Every accepted state is broadcast with its error code; an UNREGISTERED report ignored
		// above returns before this point.
		Intent intent = new Intent("com.welrarel.bdcall.state.change");
		intent.putExtra("com.welrarel.bdcall.dialer.state.value", state);
		intent.putExtra("com.welrarel.bdcall.dialer.sate.error.code", errorCode);
		sendBroadcast(intent);
	}

	@Override
	public final void onInfo(String info) {
		Intent intent = new Intent("com.welrarel.bdcall.state.error");
		intent.putExtra("com.welrarel.bdcall.dialer.error.msg", info);
		sendBroadcast(intent);
	}

	@Override
	public final void onIncomingCall(String caller) {
		Intent intent = new Intent("com.welrarel.bdcall.incomming.call");
		intent.putExtra("incomming-call", true);
		intent.putExtra("dial-number", caller);
		sendBroadcast(intent);
	}

	public final String getBalance() {
		return this.balance;
	}

	@Override
	public final void onBalance(String balance) {
		this.balance = balance;
		Intent intent = new Intent("com.welrarel.bdcall.balance.response");
		intent.putExtra("com.welrarel.bdcall.balance.data", balance);
		sendBroadcast(intent);
	}

	/**
	 * Synchronized on the service, so dial and answer calls don't overlap. Returns false only when
	 * no engine exists.
	 */
	public final synchronized boolean dialOrAnswer(boolean answer, String number) {
		boolean handled;
		if (engine != null) {
			if (answer) {
				engine.answer();
			} else {
				engine.dial(number);
			}
			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}
	
}
