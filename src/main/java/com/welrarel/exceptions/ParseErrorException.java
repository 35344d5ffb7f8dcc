/*
 * A checked exception that carries only an int code, set once in the constructor and read back
 * with getCode.
 */
package com.welrarel.exceptions;

/**
 * Thrown when the auth answer carries an error word; the code is that word's AuthErrors code.
 */
public final class ParseErrorException extends Exception {
	private final int code;

	public ParseErrorException(int code) {
		super();
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
