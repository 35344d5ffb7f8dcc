package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrarel.utils.SignalMessage;

import org.junit.Test;

/** The SIP message read and the digest of an answer to a challenge. */
public class SipMessageRulesTest {

	private static SignalMessage read(String text) {
		return new SignalMessage(text.getBytes(), text.length());
	}

	@Test
	public void readsStartLineHeadersParamsAndBody() {
		SignalMessage invite = read("INVITE sip:100@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bKa;rport\r\n"
				+ "to:  <sip:100@127.0.0.1>;tag=t1 \r\nCSeq: 4 INVITE\r\n\r\nv=0\r\n\r\nm=audio 4000 RTP/AVP 0\r\n");
		assertTrue(invite.isRequest());
		assertFalse(invite.isResponse());
		assertEquals("INVITE 0", invite.getMethod() + " " + invite.getStatusCode());
		assertEquals("<sip:100@127.0.0.1>;tag=t1", invite.getHeader("To"));
		assertEquals("t1 z9hG4bKa", invite.getParam("TO", "tag") + " " + invite.getParam("Via", "branch"));
		assertNull(invite.getHeader("From"));
		assertEquals("v=0\r\n\r\nm=audio 4000 RTP/AVP 0\r\n", invite.getBody());

		SignalMessage answer = read("SIP/2.0 407 Proxy Authentication Required\r\nCSeq: 5 MESSAGE\r\n"
				+ "Proxy-Authenticate: Digest realm=\"a b\",nonce=\"n\", qop=\"auth,auth-int\", stale=FALSE\r\n\r\n");
		assertTrue(answer.isResponse() && !answer.isRequest());
		assertEquals("MESSAGE 407", answer.getMethod() + " " + answer.getStatusCode());
		assertEquals("a b|n|auth,auth-int|null", answer.getParam("Proxy-Authenticate", "realm") + "|"
				+ answer.getParam("Proxy-Authenticate", "nonce") + "|" + answer.getParam("Proxy-Authenticate", "qop")
				+ "|" + answer.getParam("Proxy-Authenticate", "opaque"));

		SignalMessage text = read("NVC#");
		assertFalse(text.isRequest() || text.isResponse());
	}

	@Test
	public void digestMatchesRfc2617Example() {
		assertEquals("6629fae49393a05397450978507c4ef1", AuthenticationHandler.digest("GET", "testrealm@host.com",
				"Mufasa", "Circle Of Life", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "0a4f113b"));
		String header = AuthenticationHandler.buildAuthorization(AuthenticationHandler.AuthType.PROXY_AUTHENTICATE,
				"INVITE", "r", "u", "p", "sip:x", "n", null, null);
		assertEquals("Proxy-Authorization: Digest username=\"u\", realm=\"r\", nonce=\"n\", uri=\"sip:x\", response=\""
				+ AuthenticationHandler.digest("INVITE", "r", "u", "p", "sip:x", "n", null) + "\", algorithm=MD5", header);
	}
}
