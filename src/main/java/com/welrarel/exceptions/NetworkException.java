/*
 * A checked exception with the fixed message "Network Error" and the fixed code 9.
 */
package com.welrarel.exceptions;

/**
 * Thrown when the auth answer is not a server answer at all. Its code is the index of
 * "Network Error" in AuthErrors.
 */
public final class NetworkException extends Exception {

	public NetworkException() {
		super("Network Error");
	}

	public final int getCode() {
		return 9;
	}
}
