package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_RTP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welrarel.audio.AudioCodec;
import com.welrarel.auth.ResponseParser;
import com.welrarel.config.ConfigSource;
import com.welrarel.config.CryptoConfig;
import com.welrarel.config.VpnParams;
import com.welrarel.utils.JitterBuffer;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Call audio in the plain mode (no crypto config), the peer a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class CallMediaTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final byte[] mic = new byte[480];
	private DatagramSocket peer;
	private SipService service;
	private CallSession call;

	@Before
	public void setUp() throws Exception {
		AudioCodec.setMode(97);
		Arrays.fill(mic, (byte) 20);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				System.arraycopy(mic, 0, data, offset, size);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(3000);
		ResponseParser.getInstance().parse("*127.0.0.1|5060|127.0.0.1|5060|a|b|c|Op|t|s|4#");
		CryptoConfig crypto = new CryptoConfig();
		crypto.setKey("0123456789abcdef".getBytes());
		crypto.setServerHost("127.0.0.1");
		service = Robolectric.buildService(SipService.class).create().get();
		service.engine = new SipEngine(app, AccountInfo.getInstance(), service, null,
				new ConfigSource(crypto, new VpnParams()), 0);
		call = service.engine.getSession();
		call.setCryptoConfig(null);
		call.setRemoteSdp("c=IN IP4 127.0.0.1\r\nm=audio " + peer.getLocalPort() + " RTP/AVP 97\r\n");
	}

	@After
	public void tearDown() throws Throwable {
		call.close();
		service.engine.finalize();
		peer.close();
	}

	/** The payload of the next packet the peer gets with this payload type. */
	private byte[] next(int type) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			peer.receive(p);
			if ((p.getData()[1] & 0x7f) == type) {
				return Arrays.copyOfRange(p.getData(), 0, p.getLength());
			}
		}
	}

	/** Waits for a payload equal to want (a few may be in flight), then expects two more. */
	private void expect(byte[] want) throws Exception {
		int i = 0;
		while (!Arrays.equals(want, Arrays.copyOfRange(next(97), 12, 62))) {
			assertTrue(++i < 10);
		}
		assertArrayEquals(want, Arrays.copyOfRange(next(97), 12, 62));
		assertArrayEquals(want, Arrays.copyOfRange(next(97), 12, 62));
	}

	/** What the player gets for these frames: decoded, then through the jitter buffer. */
	private static byte[] pcm(int plc, byte[]... frames) {
		JitterBuffer buffer = new JitterBuffer(null);
		for (byte[] frame : frames) {
			buffer.addPacket(new AudioCodec().decode(frame, frame.length, plc), 0);
		}
		return buffer.drain();
	}

	private byte[] awaitPlayed(int length) throws Exception {
		for (int i = 0; i < 100 && played.size() < length; i++) {
			Thread.sleep(20);
		}
		return Arrays.copyOf(played.toByteArray(), length);
	}

	/** A tunnel media packet: frame count, then per frame its length (the first with a 12-byte RTP header). */
	private static byte[] media(int seq, byte[] a, byte[] b) {
		byte[] p = new byte[2 + 12 + 50 + (b == null ? 0 : 51)];
		p[0] = (byte) (b == null ? 1 : 2);
		p[1] = 50;
		p[2] = (byte) 0x80;
		p[3] = 97;
		p[5] = (byte) seq;
		System.arraycopy(a, 0, p, 14, 50);
		if (b != null) {
			p[64] = 50;
			System.arraycopy(b, 0, p, 65, 50);
		}
		return p;
	}

	@Test
	public void receivedFramesArePlayedAndALostOneIsFilled() throws Exception {
		call.startMedia();
		byte[] a = new byte[50], b = new byte[50];
		for (int i = 0; i < 50; i++) {
			a[i] = (byte) (i * 5);
			b[i] = (byte) (200 - i);
		}
		service.engine.onMedia(media(1, a, b), 115);
		assertArrayEquals(pcm(0, a, b), awaitPlayed(960));

		// 3 is lost: the loss path decodes one empty frame in its place, which is silence, then 4 plays
		service.engine.onMedia(media(4, a, null), 64);
		assertArrayEquals(pcm(0, new byte[50], a), Arrays.copyOfRange(awaitPlayed(1920), 960, 1920));
		int rtp = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			rtp += STATE_RTP.equals(intent.getSerializableExtra("com.welrarel.bdcall.dialer.state.value")) ? 1 : 0;
		}
		assertEquals(1, rtp);
	}

	@Test
	public void capturedAudioLeavesAsRtpAndMuteSendsSilence() throws Exception {
		call.startMedia();
		byte[] first = next(97);
		byte[] second = next(97);
		assertEquals(62, first.length);
		assertEquals((byte) 0x80, first[0]);
		assertEquals(((second[2] & 255) << 8 | second[3] & 255) - 1, (first[2] & 255) << 8 | first[3] & 255);
		byte[] encoded = new AudioCodec().encode(mic, 0);
		assertArrayEquals(encoded, Arrays.copyOfRange(second, 12, 62));

		service.setMuted(true);
		expect(new byte[50]);
		service.setMuted(false);
		expect(encoded);
	}

	@Test
	public void digitsGoOneAtATimeAsTelephoneEventsEndingWithTheEndBit() throws Exception {
		com.welrarel.call.CallSession rtp = call.createRtpChannel();
		rtp.setRemotePort(peer.getLocalPort());
		rtp.init();
		service.sendDtmf((byte) 5);
		service.sendDtmf((byte) 9);
		StringBuilder events = new StringBuilder();
		for (int ends = 0; ends < 2;) {
			byte[] p = next(101);
			assertEquals(16, p.length);
			events.append(p[12]);
			ends += (p[13] & 0x80) == 0 ? 0 : 1;
		}
		assertTrue(events.toString(), events.toString().matches("5{2,}9{2,}|9{2,}5{2,}"));
	}
}
