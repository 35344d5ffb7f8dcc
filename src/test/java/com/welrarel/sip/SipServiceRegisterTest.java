package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_CONNECTING;
import static com.welrarel.sip.SipEngine.DialerState.STATE_NETWORK_ERROR;
import static com.welrarel.sip.SipEngine.DialerState.STATE_REGISTERED;
import static com.welrarel.sip.SipEngine.DialerState.STATE_UNREGISTERED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.welrarel.auth.AuthSession;
import com.welrarel.auth.ResponseParser;
import com.welrarel.config.AccountStore;
import com.welrarel.config.ConfigSource;
import com.welrarel.config.CryptoConfig;
import com.welrarel.config.VpnParams;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What follows a good auth answer (parsed here, behind the licence check), on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceRegisterTest {
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	private DatagramSocket server;
	private SipService service;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("47001");
		shadowOf(tm).setDeviceId("1");
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		ResponseParser.getInstance().parse("*127.0.0.1|" + server.getLocalPort() + "|127.0.0.1|5060|a|b|c|Op|t|s|4#");
		account("1234");
		service = Robolectric.buildService(SipService.class).create().get();
		service.authSession = new AuthSession(service, service);
		shadowOf(app).clearBroadcastIntents();
	}

	@After
	public void tearDown() throws Throwable {
		if (service.engine != null) {
			service.engine.finalize();
		}
		server.close();
	}

	private void account(String operatorCode) {
		app.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).edit().putString("operator_code", operatorCode)
				.putString("username", "100").putString("password", "pw").commit();
	}

	private List<Object> states() {
		List<Object> states = new ArrayList<Object>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.welrarel.bdcall.state.change".equals(intent.getAction())) {
				states.add(intent.getSerializableExtra("com.welrarel.bdcall.dialer.state.value"));
			}
		}
		return states;
	}

	/** An engine whose tunnel server is the loopback socket here. */
	private SipEngine engine() {
		CryptoConfig crypto = new CryptoConfig();
		crypto.setKey(KEY);
		crypto.setServerHost("127.0.0.1");
		crypto.setVpnPort(server.getLocalPort());
		return service.engine = new SipEngine(app, AccountInfo.getInstance(), service, service.authSession,
				new ConfigSource(crypto, new VpnParams()), 0);
	}

	/** The next packet the engine sent: "type:text" after decrypting it. */
	private String next(int timeout) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		server.setSoTimeout(timeout);
		server.receive(p);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] d = cipher.doFinal(p.getData(), 2, (p.getLength() - 2) / 16 * 16);
		return (d[4] >> 4 & 15) + ":" + new String(d, 6, (d[4] & 15) * 256 + (d[5] & 255));
	}

	private void nothingSent() throws Exception {
		try {
			fail("sent " + next(500));
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void goodAuthConnectsAValidAccountOnlyAndTheHandshakeFails() {
		service.onRegisterRequested();
		assertEquals(List.of(STATE_CONNECTING, STATE_NETWORK_ERROR), states());
		account("");
		service.accountStore = AccountStore.load(app);
		shadowOf(app).clearBroadcastIntents();
		service.onRegisterRequested();
		assertTrue(states().isEmpty());
	}

	@Test
	public void withoutInitTheReducedEngineRegistersInPlainAndOneThatCantBeMadeEndsInANetworkError() throws Exception {
		Field initialized = SipService.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(service, false);
		ResponseParser.getInstance().parse("*127.0.0.1|1|127.0.0.1|" + server.getLocalPort() + "|a|b|c|Op|t|s|4#");
		service.onRegisterRequested();
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		server.setSoTimeout(3000);
		server.receive(p);
		assertTrue(new String(p.getData(), 0, p.getLength()).startsWith("REGISTER sip:"));

		ResponseParser.getInstance().parse("*127.0.0.1|1|127.0.0.1|x|a|b|c|Op|t|s|4#");
		shadowOf(app).clearBroadcastIntents();
		service.onRegisterRequested();
		assertEquals(List.of(STATE_CONNECTING, STATE_NETWORK_ERROR), states());
		assertNull(service.engine);
	}

	@Test
	public void balanceIsAskedOnceUntilTheFlagIsCleared() throws Exception {
		engine();
		service.onDialerState(STATE_REGISTERED, 0);
		assertTrue(next(3000).startsWith("8:*Balance|100|"));
		service.onDialerState(STATE_REGISTERED, 0);
		service.onDialerState(STATE_CONNECTING, 0);
		service.onDialerState(STATE_REGISTERED, 0);
		assertTrue(next(3000).startsWith("8:*Balance|"));
		nothingSent();
	}

	@Test
	public void registrationIsRenewedOnlyPast100s() throws Exception {
		service.networkAvailable = true;
		service.onDialerState(STATE_CONNECTING, 0);
		service.checkRegistrationExpiry();
		assertEquals(STATE_UNREGISTERED, states().get(1));
		engine();
		service.checkRegistrationExpiry();
		service.onDialerState(STATE_REGISTERED, 0);
		next(3000);
		service.checkRegistrationExpiry();
		nothingSent();
		Field registeredAt = SipService.class.getDeclaredField("registeredAt");
		registeredAt.setAccessible(true);
		registeredAt.setLong(service, System.currentTimeMillis() - 100001);
		service.networkAvailable = false;
		service.checkRegistrationExpiry();
		nothingSent();
		service.networkAvailable = true;
		service.checkRegistrationExpiry();
		assertTrue(next(3000).startsWith("1:REGISTER sip:"));
	}

	@Test
	public void engineRegistrarKeepsAliveUntilStopped() throws Exception {
		SipEngine engine = engine();
		engine.getSession().setRemoteSdp("c=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\n");
		service.authSession.restartEngine(engine);
		assertTrue(next(3000).startsWith("5:"));
		assertNull(service.authSession.getEngine().decrypt(new byte[16]));
		service.authSession.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("EngineRegistrar")) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
