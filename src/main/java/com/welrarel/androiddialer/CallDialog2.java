/*
 * Shows one call and passes the user's actions to SipService once it is bound. The number arrives
 * in the "dial-number" extra, and the "incomming-call" flag decides whether Answer is shown.
 * Progress arrives through onDialerStateChanged and onDialerError. A CallStateReceivers registered
 * for this activity's whole life makes those calls. The proximity controller is active only from
 * the first connected state until the call ends or the screen is destroyed.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welrarel.bdcall.R;
import com.welrarel.data.ContactPhoto;
import com.welrarel.sip.SipBinder;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.sip.SipService;
import com.welrarel.utils.CallStateReceivers;
import com.welrarel.utils.Methods;
import com.welrarel.utils.ProximitySensorController;

/**
 * The call screen: who is called or calling, the call's state and time, Answer for an incoming
 * call, Hang up, Mute and the digits sent as tones.
 */
public class CallDialog2 extends Activity implements View.OnClickListener, TextWatcher {
	private SipService service;
	private CallStateReceivers receivers;
	ProximitySensorController proximity;
	private String number;
	/**
	 * -1 means never connected. It is set only on the first STATE_CONNECTED, so a repeated
	 * connected report does not restart the timer. elapsedRealtime is used because it does not
	 * jump when the wall clock is changed.
	 */
	private long connectedAt = -1;
	private TextView stateText;
	private TextView errorText;
	private TextView timeText;
	private Button answerButton;
	private ToggleButton muteButton;

	/**
	 * service is null until binding completes and again after a disconnect, so every use checks it
	 * first.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((SipBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_layout);
		number = getIntent().getStringExtra("dial-number");
		ContactPhoto contact = Methods.loadContactPhoto(number, this, true);
		((ImageView) findViewById(R.id.photo)).setImageBitmap(contact.getPhoto());
		((TextView) findViewById(R.id.name_text)).setText(contact.getName());
		((TextView) findViewById(R.id.number_text)).setText(number);
		stateText = findViewById(R.id.call_state_text);
		errorText = findViewById(R.id.call_error_text);
		timeText = findViewById(R.id.call_time_text);
		answerButton = findViewById(R.id.answer_button);
		muteButton = findViewById(R.id.mute_button);
		if (getIntent().getBooleanExtra("incomming-call", false)) {
			answerButton.setVisibility(View.VISIBLE);
		}
		answerButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		findViewById(R.id.hangup_button).setOnClickListener(this);
		((EditText) findViewById(R.id.digit_field)).addTextChangedListener(this);

		proximity = new ProximitySensorController(this);
		// Registered here and unregistered in onDestroy rather than in onResume and onPause, so
		// state changes still arrive while the screen is covered.
		receivers = new CallStateReceivers(this);
		receivers.registerReceivers();
		bindService(new Intent(this, SipService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// The sensor is switched off first so that it does not stay active after the screen is
		// gone.
		proximity.setActive(false);
		receivers.unregisterReceivers();
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Before the service is bound only Hang up does anything, and it just closes the screen
		// without sending a hang-up.
		if (service == null) {
			if (id == R.id.hangup_button) {
				finish();
			}
		} else if (id == R.id.answer_button) {
			// Answer is hidden at once so that it cannot be pressed a second time for the same
			// call.
			answerButton.setVisibility(View.GONE);
			service.dialOrAnswer(true, number);
		} else if (id == R.id.mute_button) {
			// The toggle has already changed its checked state when onClick runs, so the service
			// receives the new mute setting.
			service.setMuted(muteButton.isChecked());
		} else if (id == R.id.hangup_button) {
			service.hangUp();
			finish();
		}
	}

	/** Sends each typed digit, '*' and '#' as its RFC 2833 event (0-9, 10, 11). */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the characters just inserted, start to start+count, are sent, so deletions (count
		// 0) send nothing and other characters are skipped. For example, pasting "1*" sends 1 and
		// then 10. The loop stops if the service goes away part-way.
		for (int i = start; i < start + count && service != null; i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				service.sendDtmf((byte) (c - '0'));
			} else if (c == '*') {
				service.sendDtmf((byte) 10);
			} else if (c == '#') {
				service.sendDtmf((byte) 11);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public final void onDialerStateChanged(DialerState state, int code) {
		String text = WelrarelDialerActivity.describe(state);
		// A positive code is appended to the text. For example, STATE_RINGING with code 180 shows
		// "Ringing (180)", and code 0 shows just "Ringing".
		stateText.setText(code > 0 ? text + " (" + code + ")" : text);
		Methods.showStatusNotification(this, stateText.getText().toString(), "");
		// STATE_RTP is not matched here, so only STATE_CONNECTED starts the timer and hides
		// Answer.
		if (state == DialerState.STATE_CONNECTED && connectedAt == -1) {
			connectedAt = SystemClock.elapsedRealtime();
			answerButton.setVisibility(View.GONE);
			proximity.setActive(true);
		} else if (state == DialerState.STATE_CALL_END) {
			proximity.setActive(false);
			if (connectedAt != -1) {
				// The elapsed milliseconds are passed to formatDuration as a decimal string; for
				// example, a 65-second call gives "65000". The text is set just before finish().
				// If the call never connected, no time is shown.
				timeText.setText(Methods.formatDuration(String.valueOf(SystemClock
						.elapsedRealtime() - connectedAt)));
			}
			finish();
		}
	}

	public final void onDialerError(String text) {
		errorText.setText(text);
	}
}
