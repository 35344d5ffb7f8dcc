/*
 * Holds the Context that the transport's keys are made with; the Context is fixed at construction.
 */
package com.welrarel.utils;

import android.content.Context;

/**
 * The keys the transport is built with.
 */
public final class CryptoKeys {

	private final Context context;

	public CryptoKeys(final Context context) {
		this.context = context;
	}
}
