/*
 * Maps a fixed list of auth status messages to one-based numeric codes and back. A static block
 * builds both tables once, and ResponseParser and AuthRunnable use them to turn server text into
 * codes and codes into messages.
 */
package com.welrarel.auth;

import java.util.Hashtable;

public final class AuthErrors {
	public static String[] MESSAGES = { "WrongOpCode", "backdated", "inactive", "expired", "exceed", "No Operator Code", "Authenticating..", "Initializing..", "Network Error",
			"PermissionDenied" };

	private static Hashtable<String, Integer> CODE_BY_MESSAGE = new Hashtable<String, Integer>();
	private static Hashtable<Integer, String> MESSAGE_BY_CODE = new Hashtable<Integer, String>();
	static {
		// Numbering starts at 1, so "WrongOpCode" gets code 1 and "PermissionDenied" gets code 10.
		// That leaves 0 free, which ResponseParser.hasError reads as "no error".
		int index = 1;
		for (String message : MESSAGES) {
			CODE_BY_MESSAGE.put(message, index);
			MESSAGE_BY_CODE.put(index, message);
			++index;
		}
	}

	public static String getMessage(int code) {
		return MESSAGE_BY_CODE.get(code);
	}

	public static int getCode(String message) {
		return message == null ? -1 : CODE_BY_MESSAGE.get(message);
	}

	public static boolean isKnownMessage(String message) {
		// A null message counts as known.
		return message == null ? true : CODE_BY_MESSAGE.containsKey(message);
	}

}
