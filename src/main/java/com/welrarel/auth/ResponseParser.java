/*
 * A single shared instance parses an auth response of the form "*a|b|...#" into pipe-separated
 * fields and exposes them by fixed index. parse throws when the text does not start with '*' or
 * when the first field is a message AuthErrors knows. The getters return whatever the last parse
 * stored, and all callers share it.
 */
package com.welrarel.auth;

import com.welrarel.exceptions.NetworkException;
import com.welrarel.exceptions.ParseErrorException;

public final class ResponseParser {
	private String raw = null;
	private int errorCode = 0;
	private String[] fields;
	private String errorMessage;

	private static ResponseParser instance = null;

	private ResponseParser() {
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final void parse(final String message) throws NetworkException, ParseErrorException {
		errorCode = 0;
		errorMessage = "";
		// A null message makes trim throw NullPointerException, which AuthRunnable reports as code
		// 9.
		raw = message.trim();
		if (raw == null) {
			errorCode = AuthErrors.getCode(raw);
			throw new ParseErrorException(errorCode);
		}
		if (raw.indexOf('*') != 0) {
			throw new NetworkException();
		}
		fields = raw.substring(raw.indexOf('*') + 1, raw.indexOf('#')).split("\\|");
		if (fields.length > 0) {
			final String err = fields[0];
			// A matching first field sets errorCode to its code from 1 to 10 and throws. Otherwise
			// errorCode stays 0 and hasError returns false.
			if (AuthErrors.isKnownMessage(err)) {
				errorCode = AuthErrors.getCode(err);
				errorMessage = AuthErrors.getMessage(errorCode);
				throw new ParseErrorException(errorCode);
			}
		}
	}

	public final static ResponseParser getInstance() {

		// The instance is created lazily on the first call, without synchronization.
		if (instance == null) {
			instance = new ResponseParser();
		}
		return instance;
	}

	private String getField(final int index) {
		// A missing index yields "", which the getters that use parseInt reject with
		// NumberFormatException.
		return fields.length > index ? fields[index] : "";
	}

	public final String getVersion(){
		return getField(0);
	}
	
	public final int getPort() {
		final String field = getField(1);
		return Integer.parseInt(field);
	}

	public final String getHost() {
		return getField(2);
	}

	public final int getRetry() {
		return Integer.parseInt(getField(3));
	}

	public final String getAccount() {
		return getField(7);
	}

	public final String getToken() {
		return getField(8);
	}

	public final String getSecret() {
		return getField(9);
	}

	public final int getLimit() {
		String nos = getField(10);
		return Integer.parseInt(nos);
	}

	public final boolean hasError() {
		return errorCode != 0;
	}
}
