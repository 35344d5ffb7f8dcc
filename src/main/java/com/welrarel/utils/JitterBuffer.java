/*
 * Amplifies incoming 16-bit little-endian PCM packets in place and collects them in a 1280-byte
 * buffer. PlaybackThread is woken once 960 bytes are held or a packet no longer fits, and then
 * calls drain to take the contents and reset the buffer.
 */
package com.welrarel.utils;

import com.welrarel.audio.PlaybackThread;

public final class JitterBuffer {

	private final int capacity = 1280;
	private byte[] buffer;
	private int bufferedBytes;
	private long timestamp;
	private byte[] lastPacket;
	private PlaybackThread listener;

	public JitterBuffer(PlaybackThread listener) {
		this.listener = listener;
		buffer = new byte[capacity];
		bufferedBytes = 0;
	}

	/**
	 * Adds Packet to queue
	 * 
	 * @param packet
	 */
	public void addPacket(byte[] packet, long timeStamp) {
		if (packet == null)
			return;
		timestamp = timeStamp;
		
		// 22598.621 times the gain of 1.45 is about 32767, so samples above it would overflow a
		// short and are clipped. For example, 1000 becomes 1450 and is written back as the bytes
		// 0xAA, 0x05.
		float threshold = 22598.621f;

		int i, pcm, len;
		len = packet.length;

		// A trailing odd byte is left untouched.
		for (i = 0; i < len - 1; i += 2) {

			pcm = (packet[i] & 0xff) | (packet[i + 1] << 8);

			// Samples beyond the threshold are clipped to +/-32767, the rest are amplified
			if (pcm > threshold) {
				packet[i] = -1;
				packet[i + 1] = 127;
			} else if (pcm < 0 - threshold) {
				packet[i] = 1;
				packet[i + 1] = -128;
			} else {
				short amplified = (short) (1.45 * pcm);
				packet[i] = (byte) (amplified & 0xFF);
				packet[i + 1] = (byte) (amplified >> 8);
			}
		}

		this.lastPacket = packet;
		// A packet that does not fit is dropped, not split.
		if ((packet.length + bufferedBytes) <= capacity) {
			System.arraycopy(packet, 0, buffer, bufferedBytes, packet.length);
			bufferedBytes += packet.length;
		} else {
			if (bufferedBytes != 0) {
				if (listener != null) {
					listener.wake();
				}
			}
		}
		if (bufferedBytes >= 960 && listener != null)
			listener.wake();
	}

	/**
	 * Drain audio data from buffer
	 * 
	 * @return the buffered audio data
	 */
	public byte[] drain() {
		byte[] res = StringUtils.copyRange(buffer, 0, bufferedBytes);
		bufferedBytes = 0;
		return res;
	}

}
