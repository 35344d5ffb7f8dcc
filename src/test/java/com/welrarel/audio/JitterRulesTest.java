/*
 * Tests three audio pieces in isolation: the sequence filter in com.welrarel.audio.JitterBuffer,
 * the playback buffer in com.welrarel.utils.JitterBuffer, and the RTP headers PacketSender writes,
 * which come back through a loopback socket.
 */
package com.welrarel.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JitterRulesTest {

	@Test
	public void acceptTakesEachSequenceNumberOnceAndNotTooOldAcrossTheWrap() {
		JitterBuffer filter = new JitterBuffer();
		// Each sequence number must be accepted once and refused when repeated. Values past 65535
		// arrive as ints, and after 65536 the value 3 is new while 0 is refused.
		assertTrue(filter.accept(65530));
		assertFalse(filter.accept(65530));
		assertTrue(filter.accept(65535));
		assertTrue(filter.accept(65536));
		assertTrue(filter.accept(3));
		assertFalse(filter.accept(0));
		// 65533 lies before 3 across the wrap, yet it is still accepted once; after 70, the value
		// 2 is refused as too old.
		assertTrue(filter.accept(65533));
		assertFalse(filter.accept(65533));
		assertTrue(filter.accept(70));
		assertFalse(filter.accept(2));
	}

	@Test
	public void playbackBufferAmplifiesClipsAndDrainsWhatFits() {
		com.welrarel.utils.JitterBuffer buffer = new com.welrarel.utils.JitterBuffer(null);
		buffer.addPacket(new byte[] { (byte) 0xe8, 0x03, 0x30, 0x75, (byte) 0xd0, (byte) 0x8a }, 0);
		// 1000 -> 1450, 30000 -> 32767, -30000 -> -32767
		assertArrayEquals(new byte[] { (byte) 0xaa, 0x05, -1, 127, 1, -128 }, buffer.drain());
		// After one drain nothing remains, so a second drain is empty.
		assertEquals(0, buffer.drain().length);

		// Of the 1440 bytes queued here, a single drain must hand out only 960.
		buffer.addPacket(new byte[960], 0);
		buffer.addPacket(new byte[480], 0);
		assertEquals(960, buffer.drain().length);
	}

	@Test
	public void rtpHeaderCountsSequenceAndTimestampUnderOneSsrc() throws Exception {
		AudioCodec.setMode(97);
		// Port 0 picks a free port, and one socket both sends and receives. The 2 s timeout makes
		// a lost packet fail the test instead of hanging it.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(2000);
		PacketSender sender = new PacketSender();
		sender.setSocket(socket);
		byte[][] got = new byte[3][];
		for (int i = 0; i < 3; i++) {
			// Only the third send passes true, and the assertions below expect that packet as a
			// telephone event with PT 101.
			sender.sendPacket(new byte[] { 7, 8, 9, 10 }, "127.0.0.1", socket.getLocalPort(), i == 2);
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			socket.receive(p);
			got[i] = Arrays.copyOf(p.getData(), p.getLength());
		}
		socket.close();
		// version 2, PT 97, sequence 1 and 2, timestamp sequence * 240 (30 ms), one SSRC
		assertArrayEquals(new byte[] { (byte) 0x80, 97, 0, 1, 0, 0, 0, (byte) 240 }, Arrays.copyOf(got[0], 8));
		// The timestamp is the sequence times 240: sequence 2 gives 480, bytes 1 and 224, and
		// sequence 3 gives 720, bytes 2 and 208.
		assertArrayEquals(new byte[] { (byte) 0x80, 97, 0, 2, 0, 0, 1, (byte) 224 }, Arrays.copyOf(got[1], 8));
		// Bytes 8 to 11 hold the SSRC, which both audio packets must share.
		assertArrayEquals(Arrays.copyOfRange(got[0], 8, 12), Arrays.copyOfRange(got[1], 8, 12));
		assertArrayEquals(new byte[] { 7, 8, 9, 10 }, Arrays.copyOfRange(got[1], 12, 16));
		// a telephone event: PT 101, its own SSRC, the payload after the header
		assertArrayEquals(new byte[] { (byte) 0x80, 101, 0, 3, 0, 0, 2, (byte) 208, 0x57, 0x11, (byte) 0xbf,
				(byte) 0x84, 7, 8, 9, 10 }, got[2]);
	}
}
