/*
 * Builds the digest Authorization or Proxy-Authorization header line from challenge values the
 * caller has already parsed. buildAuthorization picks the header name from the AuthType and draws
 * a cnonce only when a qop is present. It takes the response value from digest, which hashes
 * through md5. The same cnonce is written both into the hash and into the header, so the server
 * can recompute the response.
 */
package com.welrarel.sip;

import com.welrarel.utils.StringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Digest authentication (RFC 2617, MD5) of a request answered by a 401 or 407 challenge. The
 * challenge's realm, nonce, qop and opaque are read with SignalMessage.getParam.
 */
public final class AuthenticationHandler {

	/**
	 * WWW_AUTHENTICATE answers a 401 with Authorization, PROXY_AUTHENTICATE a 407 with
	 * Proxy-Authorization.
	 */
	public enum AuthType {
		WWW_AUTHENTICATE, PROXY_AUTHENTICATE
	}

	private AuthenticationHandler() {
	}

	/**
	 * The header line without its CRLF. When the challenge offered a qop, the response is for
	 * qop=auth with nc 00000001 and a new cnonce.
	 */
	public static String buildAuthorization(AuthType type, String method,
			String realm, String user, String password, String uri,
			String nonce, String qop, String opaque) {
		// Whether a cnonce exists decides two things: the hash form digest uses, and whether the
		// qop, nc and cnonce fields are appended below.
		String cnonce = StringUtils.isEmpty(qop) ? null : Long.toHexString(new Random().nextLong());
		StringBuilder header = new StringBuilder(
				type == AuthType.PROXY_AUTHENTICATE ? "Proxy-Authorization" : "Authorization");
		header.append(": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\""
				+ nonce + "\", uri=\"" + uri + "\", response=\""
				+ digest(method, realm, user, password, uri, nonce, cnonce) + "\", algorithm=MD5");
		if (cnonce != null) {
			header.append(", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"");
		}
		if (!StringUtils.isEmpty(opaque)) {
			header.append(", opaque=\"" + opaque + "\"");
		}
		return header.toString();
	}

	/**
	 * The request-digest: without a cnonce as RFC 2069, with one for qop=auth and nc 00000001.
	 */
	static String digest(String method, String realm, String user, String password,
			String uri, String nonce, String cnonce) {
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		// With a cnonce c, the hashed text is HA1:nonce:00000001:c:auth:HA2; without one it is
		// HA1:nonce:HA2. The nc value is fixed at 00000001 in both the hash and the header.
		return md5(ha1 + ":" + nonce + (cnonce == null ? "" : ":00000001:" + cnonce + ":auth")
				+ ":" + ha2);
	}

	private static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// BigInteger with signum 1 reads the hash as unsigned, and %032x pads with leading
			// zeros. A hash whose first byte is 0x0a therefore still gives 32 lowercase hex
			// digits, starting with 0a.
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a digest every Java platform must provide, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
