/*
 * Static helpers shared across the app: text from bytes, the device's IPv4 address, the in-call
 * audio mode, array slices, empty-string checks and coloured text.
 */
package com.welrarel.utils;

import android.content.Context;
import android.media.AudioManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * The plain text of the bytes.
	 */
	public static String decode(byte[] data) {
		// The bytes are decoded with the platform default charset.
		return new String(data);
	}

	/**
	 * This device's IPv4 address as text: the first non-loopback IPv4 address of the network
	 * interfaces, "" when there is none.
	 */
	public static String getIpAddress(Context context) {
		// Any exception ends in the "" fallback because it is swallowed here, and so does a device
		// with no interfaces; the context is not read.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						String host = address.getHostAddress();
						// Only IPv4 text passes, so a device that has only IPv6 addresses gets "".
						if (InetAddressUtils.isIPv4Address(host)) {
							return host;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Puts the audio into the in-call mode.
	 */
	public static void setupAudio(AudioManager audioManager) {
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public static byte[] copyRange(byte[] array, int from, int to) {
		// from is inclusive and to is exclusive; if to runs past the end, the copy is padded with
		// zeros.
		return Arrays.copyOfRange(array, from, to);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * The text in the given colour.
	 */
	public static CharSequence colorize(String text, int colour) {
		SpannableString span = new SpannableString(text);
		// The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE leaves text later inserted
		// at either end uncoloured.
		span.setSpan(new ForegroundColorSpan(colour), 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
}
