/*
 * Runs a real AuthSession twice, once against the licence server script and once against nothing,
 * and checks the error its listener reports. authError() starts one refresh and waits up to 20 s
 * for the first callback. A successful registration would therefore come back as "registered" and
 * fail the assertion.
 */
package com.welrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.welrarel.LicenceStandIn;
import com.welrarel.callback.AuthListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenceAuthTest {
	private Application app;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		// Each test's phone has READ_PHONE_STATE, a SIM operator and a device id before
		// AuthSession runs.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("47001");
		shadowOf(tm).setDeviceId("356938035643809");
	}

	/** Runs one auth through AuthSession and returns the error its listener gets. */
	private String authError() throws InterruptedException {
		// A capacity of 4 leaves room for extra callbacks, though only the first value is
		// returned.
		final BlockingQueue<String> errors = new ArrayBlockingQueue<String>(4);
		new AuthSession(new AuthListener() {
			@Override
			public void onAuthError(final String error) {
				errors.add(error);
			}

			@Override
			public void onRegisterRequested() {
				errors.add("registered");
			}
		}, app).refreshAuth(true);
		// poll() returns null when no callback arrives within 20 s, and the equals check then
		// fails.
		return errors.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void licenceServerRefusesTheAuth() throws Exception {
		final LicenceStandIn server = LicenceStandIn.start();
		try {
			// With the server running, its refusal must reach the listener as the error text
			// "expired".
			assertEquals("expired", authError());
		} finally {
			// stop() sits in finally so that a failing assertion doesn't leave the process
			// running.
			server.stop();
		}
	}

	@Test
	public void noLicenceServerIsANetworkError() throws Exception {
		// With nothing listening on the port, the failure must surface as "Network Error".
		assertEquals("Network Error", authError());
	}
}
