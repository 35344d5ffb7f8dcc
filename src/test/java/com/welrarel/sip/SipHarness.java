package com.welrarel.sip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welrarel.auth.ResponseParser;
import com.welrarel.config.ConfigSource;
import com.welrarel.config.CryptoConfig;
import com.welrarel.config.VpnParams;
import com.welrarel.utils.SignalMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A SipService's engine behind the licence check; its tunnel server is a loopback socket here. */
final class SipHarness {
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	final Application app = RuntimeEnvironment.getApplication();
	final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	final SipService service;
	final SipEngine engine;
	final int port;

	SipHarness() throws Exception {
		ResponseParser.getInstance().parse("*127.0.0.1|5060|127.0.0.1|5060#");
		app.getSharedPreferences("account_prefs", 0).edit().putString("operator_code", "1")
				.putString("username", "100").putString("password", "pw").commit();
		service = Robolectric.buildService(SipService.class).create().get();
		CryptoConfig crypto = new CryptoConfig();
		crypto.setKey(KEY);
		crypto.setServerHost("127.0.0.1");
		crypto.setVpnPort(server.getLocalPort());
		crypto.setRtpBundleSize(60);
		DatagramSocket free = new DatagramSocket();
		port = free.getLocalPort();
		free.close();
		engine = service.engine = new SipEngine(app, AccountInfo.getInstance(), service, null,
				new ConfigSource(crypto, new VpnParams()), port);
		server.setSoTimeout(5000);
		shadowOf(app).clearBroadcastIntents();
	}

	void close() throws Throwable {
		engine.finalize();
		server.close();
	}

	/** The next packet the engine sent, decrypted: "type:payload". */
	String next() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		server.receive(p);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] d = cipher.doFinal(p.getData(), 2, (p.getLength() - 2) / 16 * 16);
		return (d[4] >> 4 & 15) + ":" + new String(d, 6, (d[4] & 15) * 256 + (d[5] & 255));
	}

	/** The next SIP message the engine sent, passing over balance requests and media addresses. */
	SignalMessage sip() throws Exception {
		String s = next();
		while (s.startsWith("8:") || s.startsWith("5:")) {
			s = next();
		}
		assertTrue(s, s.startsWith("1:"));
		byte[] text = s.substring(2).getBytes();
		return new SignalMessage(text, text.length);
	}

	/** Hands a message from the server to the engine. */
	void in(String text) {
		SignalMessage m = new SignalMessage(text.getBytes(), text.length());
		if (m.isResponse()) {
			engine.onResponse(m);
		} else {
			engine.onRequest(m);
		}
	}

	/** The server's answer to a request; rest is further headers, the empty line and a body. */
	void answer(SignalMessage req, String status, String rest) {
		in("SIP/2.0 " + status + "\r\nVia: " + req.getHeader("Via") + "\r\nFrom: " + req.getHeader("From")
				+ "\r\nTo: " + req.getHeader("To") + ";tag=srv\r\nCall-ID: " + req.getHeader("Call-ID")
				+ "\r\nCSeq: " + req.getHeader("CSeq") + "\r\n" + rest);
	}

	/** A request from 777 through the server. */
	void request(String method, String callId, String body) {
		in(method + " sip:100@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK" + callId
				+ "\r\nFrom: <sip:777@127.0.0.1>;tag=f7\r\nTo: <sip:100@127.0.0.1>\r\nCall-ID: " + callId
				+ "\r\nCSeq: 1 " + method + "\r\n\r\n" + body);
	}

	void registered() throws Exception {
		engine.register();
		answer(sip(), "200 OK", "\r\n");
		states();
	}

	/** The states reported since the last call, "STATE:code" each; clears all broadcasts. */
	String states() {
		StringBuilder s = new StringBuilder();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.welrarel.bdcall.state.change")) {
				s.append(i.getSerializableExtra("com.welrarel.bdcall.dialer.state.value") + ":"
						+ i.getIntExtra("com.welrarel.bdcall.dialer.sate.error.code", -9) + " ");
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return s.toString().trim();
	}

	/** A string extra of the last broadcast with that action, null when none. */
	String extra(String action, String name) {
		String value = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals(action)) {
				value = i.getStringExtra(name);
			}
		}
		return value;
	}
}
