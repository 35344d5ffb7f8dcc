package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrarel.audio.AudioCodec;
import com.welrarel.data.MessageStore;
import com.welrarel.utils.SignalMessage;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Registration, calls and messages, run behind the hidden-cipher point (see SipHarness). */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
	private static final String SDP = "\r\nv=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40000 RTP/AVP 0\r\n";
	private SipHarness h;

	@Before
	public void setUp() throws Exception {
		h = new SipHarness();
	}

	@After
	public void tearDown() throws Throwable {
		h.close();
	}

	@Test
	public void registersWithDigestGetsBalanceAndIsRefused() throws Exception {
		h.engine.register();
		SignalMessage reg = h.sip();
		assertEquals("REGISTER", reg.getMethod());
		h.answer(reg, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"r\", nonce=\"n1\", qop=\"auth\", opaque=\"o\"\r\n\r\n");
		SignalMessage auth = h.sip();
		String a = "Authorization";
		assertEquals(AuthenticationHandler.digest("REGISTER", "r", "100", "pw", auth.getParam(a, "uri"), "n1",
				auth.getParam(a, "cnonce")), auth.getParam(a, "response"));
		assertEquals("o", auth.getParam(a, "opaque"));
		h.answer(auth, "200 OK", "\r\n");
		assertEquals("STATE_REGISTERING:0 STATE_REGISTERED:0", h.states());
		assertTrue(h.next().startsWith("8:*Balance|100|"));

		h.engine.onBalance("Balance: 5.00".getBytes(), 13);
		assertEquals("Balance: 5.00", h.extra("com.welrarel.bdcall.balance.response", "com.welrarel.bdcall.balance.data"));

		h.engine.register();
		h.answer(h.sip(), "403 Forbidden", "\r\n");
		assertEquals("STATE_REGISTERING:0 STATE_UNREGISTERED:403", h.states());
	}

	@Test
	public void outgoingCallConnectsAndEndsByEitherSide() throws Exception {
		h.registered();
		h.service.dialOrAnswer(false, "5551");
		SignalMessage invite = h.sip();
		assertTrue(invite.getBody().contains("m=audio "));
		h.answer(invite, "180 Ringing", "\r\n");
		AudioCodec.setMode(97);
		h.answer(invite, "200 OK", SDP);
		assertEquals("ACK", h.sip().getMethod());
		// at audio start the tunnel learns where the call's audio goes, and the answer's codec is taken
		assertEquals("5:" + new String(new byte[] { 127, 0, 0, 1, (byte) 156, 64, (byte) 156, 65 }), h.next());
		assertEquals(0, AudioCodec.getMode());
		CallSession call = h.engine.getSession();
		assertEquals("127.0.0.1", call.getRemoteRtpHost());
		assertEquals(40000, call.getRemoteRtpPort());
		assertNotNull(call.getRtpChannel());
		assertEquals("STATE_INVITING:0 STATE_RINGING:0 STATE_CONNECTED:0", h.states());
		h.service.hangUp();
		assertEquals("BYE", h.sip().getMethod());
		assertNull(call.getRtpChannel());
		assertEquals("STATE_CALL_END:0 STATE_REGISTERED:0", h.states());

		h.service.dialOrAnswer(false, "5551");
		invite = h.sip();
		h.answer(invite, "200 OK", SDP);
		h.sip();
		h.request("BYE", invite.getHeader("Call-ID"), "");
		SignalMessage ok = h.sip();
		assertEquals("200 BYE", ok.getStatusCode() + " " + ok.getMethod());
		assertEquals("STATE_INVITING:0 STATE_CONNECTED:0 STATE_CALL_END:0 STATE_REGISTERED:0", h.states());
	}

	@Test
	public void outgoingCallIsCancelledOrRefused() throws Exception {
		h.registered();
		h.service.dialOrAnswer(false, "5551");
		SignalMessage invite = h.sip();
		h.answer(invite, "180 Ringing", "\r\n");
		h.service.hangUp();
		SignalMessage cancel = h.sip();
		assertEquals("CANCEL", cancel.getMethod());
		assertEquals(invite.getParam("Via", "branch"), cancel.getParam("Via", "branch"));
		assertEquals("STATE_INVITING:0 STATE_RINGING:0 STATE_CALL_END:0 STATE_REGISTERED:0", h.states());

		h.service.dialOrAnswer(false, "5551");
		h.answer(h.sip(), "486 Busy Here", "\r\n");
		assertEquals("ACK", h.sip().getMethod());
		assertEquals("STATE_INVITING:0 STATE_CALL_END:486 STATE_REGISTERED:0", h.states());
	}

	@Test
	public void incomingCallIsAnsweredOrRefusedAndASecondIsBusy() throws Exception {
		h.registered();
		h.request("INVITE", "in1", SDP.substring(2));
		assertEquals("777", h.extra("com.welrarel.bdcall.incomming.call", "dial-number"));
		h.request("INVITE", "in2", "");
		assertEquals(486, h.sip().getStatusCode());
		h.service.dialOrAnswer(true, "777");
		SignalMessage ok = h.sip();
		assertEquals("200 INVITE", ok.getStatusCode() + " " + ok.getMethod());
		assertTrue(ok.getBody().contains("m=audio "));
		assertEquals("STATE_INCOMING:0 STATE_CONNECTED:0", h.states());
		h.service.hangUp();
		assertEquals("BYE", h.sip().getMethod());
		assertEquals("STATE_CALL_END:0 STATE_REGISTERED:0", h.states());

		h.request("INVITE", "in3", "");
		h.service.hangUp();
		assertEquals(486, h.sip().getStatusCode());
		assertEquals("STATE_INCOMING:0 STATE_CALL_END:0 STATE_REGISTERED:0", h.states());
	}

	@Test
	public void messagesGoOutAndArriveStored() throws Exception {
		String hello = "\u09b9\u09cd\u09af\u09be\u09b2\u09cb";
		h.service.sendMessage("5551", hello, 1);
		SignalMessage out = h.sip();
		assertEquals("MESSAGE", out.getMethod());
		assertEquals(hello, out.getBody().trim());
		assertEquals("18", out.getHeader("Content-Length"));
		h.answer(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"r\", nonce=\"n2\"\r\n\r\n");
		SignalMessage auth = h.sip();
		assertEquals(AuthenticationHandler.digest("MESSAGE", "r", "100", "pw", auth.getParam("Authorization", "uri"), "n2",
				null), auth.getParam("Authorization", "response"));
		h.request("MESSAGE", "m1", "hi there");
		SignalMessage ok = h.sip();
		assertEquals("200 MESSAGE", ok.getStatusCode() + " " + ok.getMethod());
		ShadowLooper.idleMainLooper();
		assertEquals("hi there", new MessageStore(h.app).getMessages("777").get(0).getBody());
	}

	@Test
	public void nvcNoticeReachesTheListener() throws Exception {
		h.server.send(new DatagramPacket(new byte[] { 0x20, 0x05, 0, 0, 0, 0 }, 6, InetAddress.getLoopbackAddress(), h.port));
		for (int i = 0; i < 100 && h.extra("com.welrarel.bdcall.state.error", "com.welrarel.bdcall.dialer.error.msg") == null; i++) {
			Thread.sleep(30);
		}
		assertEquals("NVC", h.extra("com.welrarel.bdcall.state.error", "com.welrarel.bdcall.dialer.error.msg"));
	}

	@Test
	public void registrarThrowsForAMessageNotItsOwn() {
		String bye = "BYE sip:100@127.0.0.1 SIP/2.0\r\nCall-ID: other\r\nCSeq: 1 BYE\r\n\r\n";
		try {
			h.engine.getRegistrar().handleSignal(new SignalMessage(bye.getBytes(), bye.length()));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
