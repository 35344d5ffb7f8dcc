/*
 * Runs the signalling sessions, the encrypted tunnel and PortHoppingSender on loopback against a
 * plain peer socket. A dynamic-proxy SipListener turns each callback into a string in a queue,
 * which the tests poll. The tests cover repeated start, release of the port on stop, ephemeral
 * port choice, a failed send that leaves later sends working, and source-port hopping.
 */
package com.welrarel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welrarel.callback.SipListener;
import com.welrarel.dialer.AudioInterface;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signalling tunnel's sockets and threads, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SipSessionTest {
	/**
	 * Filled from the sessions' receiver threads and drained by the test thread with a timed poll,
	 * hence a thread-safe queue.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	/** Records the listener calls that carry text or a short tunnel packet. */
	private final SipListener listener = (SipListener) Proxy.newProxyInstance(SipListener.class.getClassLoader(),
			new Class<?>[] { SipListener.class }, (proxy, method, args) -> {
				// Records the method name and first argument, or an array's length instead of its
				// bytes, e.g. onText:hello.
				heard.add(method.getName() + ":" + (args[0] instanceof byte[] ? ((byte[]) args[0]).length : args[0]));
				return null;
			});
	private DatagramSocket peer;

	@Before
	public void setUp() throws Exception {
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(3000);
	}

	@After
	public void tearDown() {
		peer.close();
	}

	/**
	 * Lets the socket pick a free port, then closes it so a session can bind that number.
	 */
	private static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void send(byte[] data, int port) throws Exception {
		peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	@Test
	public void aRestartedSessionStillReceivesAndAStoppedOneFreesItsPort() throws Exception {
		int port = freePort();
		// Snapshot of the live threads, so only receiver threads started by this test are joined
		// later.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		SipSession plain = new SipSession(listener, port, false, null, null);
		plain.start();
		// Starting twice mimics a restart; the assertions below require the session to still
		// deliver text after it.
		plain.start();
		send("hello".getBytes(), port);
		assertEquals("onText:hello", heard.poll(3, TimeUnit.SECONDS));
		plain.stop();
		// the receiver from before the restart may still be leaving its receive call too
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SipReceiverThread") && !before.contains(thread)) {
				thread.join(2000);
			}
		}
		// Binding the same port throws if any socket still holds it, which proves stop released
		// it.
		new DatagramSocket(port).close();

		EncryptedSipSession tunnel = new EncryptedSipSession(listener, port, false, null, null);
		tunnel.onStart();
		tunnel.onStart();
		send(new byte[10], port);
		// A 10-byte packet is expected to produce onNotice with 8, which the proxy writes for an
		// 8-byte array argument or for the value 8 itself.
		assertEquals("onNotice:8", heard.poll(3, TimeUnit.SECONDS));
		tunnel.stop();
	}

	@Test
	public void anAnyPortPickIsNeverAPrivilegedPort() throws Exception {
		SipSession session = new SipSession(listener, 0, false, null, null);
		// Repeats the ephemeral pick 200 times, closing each native handle before the next open,
		// to check that no pick falls below 1024.
		for (int i = 0; i < 200; i++) {
			session.openSocket(0);
			assertTrue(session.getLocalPort() >= 1024);
			AudioInterface.closeUdp(session.nativeHandle);
		}
		// The last handle was already closed in the loop, so the field is set to -1 before stop.
		session.nativeHandle = -1;
		session.stop();
	}

	@Test
	public void aFailedLookupDropsOnlyItsOwnMessage() throws Exception {
		SipSession session = new SipSession(listener, 0, true, null, null);
		session.start();
		// The unparsable host fails its lookup; the pause gives that failure time to happen before
		// the next send, which must still reach the peer.
		session.send("[bad", 5060, "lost".getBytes());
		Thread.sleep(300);
		session.send("127.0.0.1", peer.getLocalPort(), "next".getBytes());
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		peer.receive(p);
		assertEquals("next", new String(p.getData(), 0, p.getLength()));
		session.stop();
	}

	@Test
	public void theSenderHopsToANewSocketEveryTenPackets() throws Exception {
		PortHoppingSender sender = new PortHoppingSender(null, 0, 0, 20000);
		int[] ports = new int[11];
		for (int i = 0; i < ports.length; i++) {
			sender.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), peer.getLocalPort()));
			DatagramPacket p = new DatagramPacket(new byte[4], 4);
			peer.receive(p);
			ports[i] = p.getPort();
		}
		// The first ten packets share one source port and the eleventh comes from another, so the
		// hop happens after every ten packets.
		for (int i = 1; i < 10; i++) {
			assertEquals(ports[0], ports[i]);
		}
		assertNotEquals(ports[0], ports[10]);
		sender.shutdown();
	}
}
