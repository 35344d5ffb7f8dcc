/*
 * Shows the stored messages exchanged with one number and sends new ones. MessageStore is the
 * source of truth: every change is followed by reload(), which rebuilds the list from the store.
 * The "com.welrarel.bdcall.message.cupdate" broadcast, heard only while the screen is resumed,
 * triggers the same reload. Sending needs the bound SipService, but a message is stored even when
 * the service is not there.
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
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.bdcall.R;
import com.welrarel.data.Message;
import com.welrarel.data.MessageStore;
import com.welrarel.sip.SipBinder;
import com.welrarel.sip.SipService;
import com.welrarel.utils.ConversationAdapter;
import com.welrarel.utils.Methods;

/**
 * The messages with one number, a text field and Send.
 */
public class ConversationActivity extends Activity {
	private SipService service;
	private String number;
	private MessageStore store;
	private ConversationAdapter adapter;
	private EditText messageField;

	/**
	 * service is null until binding completes and again after a disconnect. send() checks it
	 * before every use.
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

	/** A message was stored: show the list anew. */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_layout);
		number = getIntent().getStringExtra("dial-number");
		((TextView) findViewById(R.id.contact_name_text)).setText(Methods.lookupContact(this,
				number).getName() + " " + number);
		store = new MessageStore(this);
		adapter = new ConversationAdapter(this);
		((ListView) findViewById(R.id.conversation_list)).setAdapter(adapter);
		messageField = findViewById(R.id.message_field);
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		bindService(new Intent(this, SipService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while resumed. onResume also reloads, so messages stored
		// while the screen was paused still appear.
		registerReceiver(updateReceiver, new IntentFilter("com.welrarel.bdcall.message.cupdate"));
		reload();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * The list is cleared and refilled instead of appended to, so its order and contents always
	 * match what getMessages returns.
	 */
	private void reload() {
		adapter.clear();
		for (Message message : store.getMessages(number)) {
			adapter.add(message);
		}
	}

	private void send() {
		String text = messageField.getText().toString();
		// Empty or whitespace-only input is ignored. Other text is stored and sent untrimmed.
		if (text.trim().length() == 0) {
			return;
		}
		Message message = new Message();
		message.setBody(text);
		// The sender is the saved account username, or "" if none was saved.
		message.setSender(getSharedPreferences("account_prefs", MODE_PRIVATE).getString(
				"username", ""));
		message.setReceiver(number);
		message.setMimeType("text/plain");
		message.setTimestamp(System.currentTimeMillis());
		message.setOutgoing(true);
		// The message is stored first so that its store id can go with the send. Without a bound
		// service it is kept in the store but not sent.
		long id = store.saveMessage(message);
		if (service != null) {
			service.sendMessage(number, text, id);
		}
		// The field is cleared and the list reloaded so that the new message shows at once.
		messageField.setText("");
		reload();
	}
}
