/*
 * Checks that AudioCodec in mode 97 encodes one frame of a 300 Hz tone to exactly getPayloadSize()
 * bytes and decodes it back to getFrameSize() bytes that still follow the tone.
 */
package com.welrarel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {

	@Test
	public void ilbcModeRoundTripKeepsTheTone() {
		AudioCodec.setMode(97);
		// 240 samples at 8000 Hz make 30 ms, the packet length CodecUtils gives for mode 97; they
		// are stored as 480 little-endian bytes.
		final short[] tone = new short[240];
		final ByteBuffer frame = ByteBuffer.allocate(480).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000.0));
			frame.putShort(tone[i]);
		}
		final AudioCodec codec = new AudioCodec();

		final byte[] encoded = codec.encode(frame.array(), 0);
		assertEquals(AudioCodec.getPayloadSize(), encoded.length);

		final byte[] decoded = codec.decode(encoded, encoded.length, 0);
		assertEquals(AudioCodec.getFrameSize(), decoded.length);
		final ByteBuffer back = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN);
		double cross = 0, energy = 0;
		for (short s : tone) {
			final short d = back.getShort();
			cross += s * (double) d;
			energy += s * (double) s;
		}
		// Lossy coding changes individual samples, so the test asks only that the correlation with
		// the tone exceed 70% of the tone's energy.
		assertTrue("decoded frame follows the tone", cross > 0.7 * energy);
	}
}
