/*
 * Lets the user edit the account kept in the private "account_prefs" preferences. onCreate fills
 * the three fields from that file, and Save writes them back, announces the change with a
 * broadcast and closes the screen. getAccountId reads the operator code without opening the
 * screen. AccountStore and ConversationActivity read the same file and keys, so the names must
 * match everywhere.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welrarel.bdcall.R;

/**
 * The account screen: operator code, user and password.
 */
public class AccountPreference extends Activity {
	private EditText operatorCodeField;
	private EditText usernameField;
	private EditText passwordField;

	/**
	 * The saved operator code, "" when none.
	 */
	public static String getAccountId(Context context) {
		return context.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
				.getString("operator_code", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_layout);
		operatorCodeField = findViewById(R.id.operator_code_field);
		usernameField = findViewById(R.id.username_field);
		passwordField = findViewById(R.id.password_field);

		// Keys that were never saved come back as "", so a first run shows empty fields.
		SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
		operatorCodeField.setText(prefs.getString("operator_code", ""));
		usernameField.setText(prefs.getString("username", ""));
		passwordField.setText(prefs.getString("password", ""));

		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		// Operator code and user are trimmed, but the password is stored exactly as typed so
		// spaces in it are kept. commit() writes synchronously, so the values are on disk before
		// the broadcast goes out and before finish().
		getSharedPreferences("account_prefs", MODE_PRIVATE).edit()
				.putString("operator_code", operatorCodeField.getText().toString().trim())
				.putString("username", usernameField.getText().toString().trim())
				.putString("password", passwordField.getText().toString())
				.commit();
		sendBroadcast(new Intent("com.welrarel.bdcall.dialer.credential.changed"));
		finish();
	}
}
