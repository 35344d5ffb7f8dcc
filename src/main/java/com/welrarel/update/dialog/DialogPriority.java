package com.welrarel.update.dialog;

/**
 * Defines two fixed priority constants, optional and required, each holding an integer code.
 */
public final class DialogPriority {
    public static final DialogPriority OPTIONAL = new DialogPriority(0);
    public static final DialogPriority REQUIRED = new DialogPriority(1);

    int code;

    private DialogPriority(int aCode) {
		code = aCode;
	}
}
