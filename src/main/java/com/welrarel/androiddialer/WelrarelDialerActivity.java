/*
 * Main screen, bound to SipService for its whole life. On each bind it asks the service to
 * reconnect and shows the service's state, auth error and balance. The incoming-call receiver is
 * registered from onCreate to onDestroy, so a call opens CallDialog2 even while this screen is
 * paused. CallStateReceivers feeds onDialerStateChanged, onAuthError, showBalance and
 * onDialerError, but only between onResume and onPause. describe() also supplies the state text
 * for CallDialog2.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrarel.bdcall.R;
import com.welrarel.sip.SipBinder;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.sip.SipService;
import com.welrarel.utils.CallStateReceivers;
import com.welrarel.utils.Methods;

/**
 * The dialer: the service's state, auth error, balance and errors, a number field and the
 * buttons to call, write, set the account and exit.
 */
public class WelrarelDialerActivity extends Activity implements View.OnClickListener {
	private SipService service;
	private CallStateReceivers receivers;
	private TextView stateText;
	private TextView authErrorText;
	private TextView balanceText;
	private TextView errorText;
	private EditText numberField;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((SipBinder) binder).getService();
			// Runs on every bind, including a rebind after the service was lost, so the screen
			// shows fresh state right away.
			service.reconnect(false);
			showServiceState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/** Opens the call screen for an incoming call, with the broadcast's extras. */
	private final BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent call = new Intent(WelrarelDialerActivity.this, CallDialog2.class);
			// All extras of the broadcast are copied, so the "dial-number" and "incomming-call"
			// values it carries reach CallDialog2 unchanged.
			call.putExtras(intent);
			startActivity(call);
		}
	};

	/**
	 * The words shown for a dialer state.
	 */
	static String describe(DialerState state) {
		// STATE_CONNECTED and STATE_RTP share one label, and any state not listed falls through to
		// "No network".
		switch (state) {
		case STATE_UNREGISTERED:
			return "Unregistered";
		case STATE_REGISTERING:
			return "Registering";
		case STATE_REGISTERED:
			return "Registered";
		case STATE_CONNECTING:
			return "Connecting";
		case STATE_CONNECTED:
		case STATE_RTP:
			return "Connected";
		case STATE_INVITING:
			return "Calling";
		case STATE_RINGING:
			return "Ringing";
		case STATE_INCOMING:
			return "Incoming call";
		case STATE_CALL_END:
			return "Call ended";
		case STATE_AUTHENTICATING:
			return "Authenticating";
		case STATE_AUTH_ERROR:
			return "Authentication error";
		case STATE_NETWORK_ERROR:
			return "Network error";
		default:
			return "No network";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_layout);
		stateText = findViewById(R.id.state_text);
		authErrorText = findViewById(R.id.auth_error_text);
		balanceText = findViewById(R.id.balance_text);
		errorText = findViewById(R.id.error_text);
		numberField = findViewById(R.id.number_field);
		findViewById(R.id.call_button).setOnClickListener(this);
		findViewById(R.id.message_button).setOnClickListener(this);
		findViewById(R.id.account_button).setOnClickListener(this);
		findViewById(R.id.exit_button).setOnClickListener(this);

		// Created here but registered only in onResume, so the labels are not updated while the
		// screen is not resumed.
		receivers = new CallStateReceivers(this);
		registerReceiver(incomingCallReceiver, new IntentFilter(
				"com.welrarel.bdcall.incomming.call"));
		bindService(new Intent(this, SipService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		receivers.registerReceivers();
		// Before binding completes this returns at once; the connection callback repeats it once
		// the service is available.
		showServiceState();
	}

	@Override
	protected void onPause() {
		receivers.unregisterReceivers();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(incomingCallReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The number is read once for every button. It is trimmed and may be empty, and is passed
		// on as it is.
		String number = numberField.getText().toString().trim();
		int id = v.getId();
		if (id == R.id.call_button) {
			// The call screen opens even when the service is not yet bound; in that case no dial
			// request is sent.
			if (service != null) {
				service.dialOrAnswer(false, number);
			}
			Intent call = new Intent(this, CallDialog2.class);
			call.putExtra("dial-number", number);
			startActivity(call);
		} else if (id == R.id.message_button) {
			Intent conversation = new Intent(this, ConversationActivity.class);
			conversation.putExtra("dial-number", number);
			startActivity(conversation);
		} else if (id == R.id.account_button) {
			startActivity(new Intent(this, AccountPreference.class));
		} else if (id == R.id.exit_button) {
			// The service is shut down and notifications cancelled before finish(). onDestroy then
			// unregisters the receiver and unbinds.
			if (service != null) {
				service.shutdown();
			}
			Methods.cancelNotifications(this);
			finish();
		}
	}

	/** Shows the service's own record of its state, auth error and balance. */
	private void showServiceState() {
		if (service == null) {
			return;
		}
		onDialerStateChanged(service.getState());
		onAuthError(service.getAuthError());
		try {
			// An empty balance shows as "". If formatBalance throws NumberFormatException, the
			// exception is swallowed and the previous balance text stays.
			showBalance(service.getBalance().isEmpty() ? "" : Methods.formatBalance(service.getBalance()));
		} catch (NumberFormatException e) {
		}
	}

	public final void onDialerStateChanged(DialerState state) {
		String text = describe(state);
		stateText.setText(text);
		// The same state text is also posted as the status notification, with an empty second
		// line.
		Methods.showStatusNotification(this, text, "");
	}

	public final void onAuthError(String text) {
		authErrorText.setText(text);
	}

	public final void showBalance(String text) {
		balanceText.setText(text);
	}

	public final void onDialerError(String text) {
		errorText.setText(text);
	}
}
