package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_AUTHENTICATING;
import static com.welrarel.sip.SipEngine.DialerState.STATE_AUTH_ERROR;
import static com.welrarel.sip.SipEngine.DialerState.STATE_NO_NETWORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.welrarel.LicenceStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SipServiceConnectTest {
	private static final String VALUE = "com.welrarel.bdcall.dialer.state.value";
	private static final String AUTH_ERROR = "com.welrarel.bdcall.auth.error";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("47001");
		shadowOf(tm).setDeviceId("1");
		network(true);
		IntentFilter filter = new IntentFilter("com.welrarel.bdcall.state.change");
		filter.addAction(AUTH_ERROR);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
	}

	private void network(boolean up) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Idles the main looper until a broadcast with this state or action comes. */
	private Intent await(Object wanted) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			for (Intent intent : seen) {
				if (wanted.equals(intent.getSerializableExtra(VALUE)) || wanted.equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no broadcast " + wanted);
	}

	@Test
	public void connectEndsInTheLicenceRefusal() throws Exception {
		LicenceStandIn standIn = LicenceStandIn.start();
		try {
			SipService service = Robolectric.buildService(SipService.class).create().get();
			service.reconnect(false);
			await(STATE_AUTHENTICATING);
			assertEquals(-1, await(STATE_AUTH_ERROR).getIntExtra("com.welrarel.bdcall.dialer.sate.error.code", 0));
			assertEquals("expired", await(AUTH_ERROR).getStringExtra(VALUE));
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void connectWithoutNetworkReportsItAndStartsNoThread() throws Exception {
		network(false);
		SipService service = Robolectric.buildService(SipService.class).create().get();
		service.reconnect(false);
		await(STATE_NO_NETWORK);
		Thread.sleep(300);
		assertNull(service.authSession);
	}

	@Test
	public void credentialChangeReloadsTheAccountAndAuthsAgain() throws Exception {
		LicenceStandIn standIn = LicenceStandIn.start();
		try {
			SipService service = Robolectric.buildService(SipService.class).create().get();
			app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).edit().putString("operator_code", "77")
					.putString("username", "u2").putString("password", "p2").commit();
			app.sendBroadcast(new Intent("com.welrarel.bdcall.dialer.credential.changed"));
			await(STATE_AUTH_ERROR);
			assertEquals(77, service.getAccountInfo().getAccountId());
			assertEquals("u2", service.getAccountInfo().getUsername());
		} finally {
			standIn.stop();
		}
	}

	@Test
	public void networkComingBackConnectsAndLosingItIsReported() throws Exception {
		LicenceStandIn standIn = LicenceStandIn.start();
		try {
			network(false);
			SipService service = Robolectric.buildService(SipService.class).create().get();
			network(true);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			await(STATE_AUTH_ERROR);
			assertTrue(service.networkAvailable);
			network(false);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			await(STATE_NO_NETWORK);
			assertEquals(STATE_NO_NETWORK, service.getState());
		} finally {
			standIn.stop();
		}
	}
}
