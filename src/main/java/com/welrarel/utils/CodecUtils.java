/*
 * Static codec helpers: the packet timing that follows AudioCodec's current mode, and the bytes
 * handed to the codec library when it starts.
 */
package com.welrarel.utils;

import android.content.Context;

import com.welrarel.audio.AudioCodec;

public final class CodecUtils {

	/**
	 * Milliseconds of audio in one packet: 30 for iLBC (mode 97), 20 for the other codecs.
	 */
	public static int getPacketDuration() {
		return AudioCodec.getMode() == 97 ? 30 : 20;
	}

	/**
	 * The codec library's init data: the package name's bytes, empty without a context.
	 */
	public static byte[] codecInitData(Context context) {
		if (context == null) {
			return new byte[0];
		}
		// getBytes() encodes with the platform default charset.
		return context.getPackageName().getBytes();
	}
}
