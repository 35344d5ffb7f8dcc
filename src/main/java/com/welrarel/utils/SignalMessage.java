/*
 * Parses a received SIP message once, in the constructor, into its start and header lines and its
 * body, and every accessor then reads those stored lines. The first line decides the kind: a
 * response starts with "SIP/2.0 " and a request ends with " SIP/2.0". getMethod() and
 * getStatusCode() read the start line or the CSeq header according to that kind.
 */
package com.welrarel.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A received SIP message: its start line, header lines and body.
 */
public final class SignalMessage {

	private final String[] lines;
	private final String body;

	public SignalMessage(byte[] data, int len) {
		// The limit of 2 splits only at the first blank line, so blank lines inside the body
		// survive; both CRLF and bare LF line ends are accepted.
		String[] parts = new String(data, 0, len).split("\r?\n\r?\n", 2);
		lines = parts[0].split("\r?\n");
		body = parts.length > 1 ? parts[1] : "";
	}

	public final boolean isResponse() {
		return lines[0].startsWith("SIP/2.0 ");
	}

	public final boolean isRequest() {
		return !isResponse() && lines[0].endsWith(" SIP/2.0");
	}

	/**
	 * The request's method; for a response the method of its CSeq.
	 */
	public final String getMethod() {
		if (isResponse()) {
			String cseq = getHeader("CSeq");
			// For a CSeq of "2 INVITE" this returns "INVITE".
			return cseq.substring(cseq.indexOf(' ') + 1).trim();
		}
		return lines[0].substring(0, lines[0].indexOf(' '));
	}

	/**
	 * The status code of a response, 0 for a request.
	 */
	public final int getStatusCode() {
		// For "SIP/2.0 200 OK", splitting on runs of spaces puts "200" at index 1.
		return isResponse() ? Integer.parseInt(lines[0].split(" +")[1]) : 0;
	}

	/**
	 * The trimmed value of the first header of that name (any case), null when there is none.
	 */
	public final String getHeader(String name) {
		// The loop starts at 1 to skip the start line, and a line counts only if its colon comes
		// after at least one character.
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
				return lines[i].substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * A parameter of a header, quoted or not: the tag of To or From, the branch of Via, the
	 * realm, nonce, qop or opaque of a challenge. Null when absent.
	 */
	public final String getParam(String header, String name) {
		String value = getHeader(header);
		if (value == null) {
			return null;
		}
		// The name goes into the pattern as given. A match must start the value or follow
		// whitespace, ';' or ','. Group 1 holds a quoted value and group 2 a bare one, so realm="a
		// b" gives "a b" and tag=x;y gives "x".
		Matcher m = Pattern.compile("(?:^|[\\s;,])" + name + "=(?:\"([^\"]*)\"|([^\\s;,]*))",
				Pattern.CASE_INSENSITIVE).matcher(value);
		return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
	}

	public final String getBody() {
		return body;
	}
}
