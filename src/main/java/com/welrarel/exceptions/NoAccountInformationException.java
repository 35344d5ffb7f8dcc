/*
 * A checked exception with no message or code; its type alone is the signal.
 */
package com.welrarel.exceptions;

/**
 * Thrown when no usable operator code is stored for the account.
 */
public final class NoAccountInformationException extends Exception {

	public NoAccountInformationException() {
		super();
	}
}
