/*
 * Launcher that starts SipService before opening the dialer, so the service keeps running apart
 * from the dialer's binding. finish() takes the splash off the back stack.
 */
package com.welrarel.bdcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.sip.SipService;

/**
 * Launcher: starts the SIP service and opens the dialer.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		startService(new Intent(this, SipService.class));
		startActivity(new Intent(this, WelrarelDialerActivity.class));
		finish();
	}
}
