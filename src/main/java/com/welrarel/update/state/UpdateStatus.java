/*
 * Defines two fixed status constants, available and unavailable, each holding an integer code.
 */
package com.welrarel.update.state;

public final class UpdateStatus {
    public static final UpdateStatus AVAILABLE = new UpdateStatus(0);
    public static final UpdateStatus UNAVAILABLE = new UpdateStatus(1);

    int code;

    private UpdateStatus(int aCode) {
		code = aCode;
	}
}
