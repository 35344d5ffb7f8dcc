/*
 * Tests StunClient.query against a loopback socket that answers one STUN binding request per
 * respond call. The mapped address must come back the same whether it arrives XOR-ed or plain. A
 * reply with a mismatched transaction id, or no reply before the timeout, must come back as an
 * error.
 */
package com.welrarel.stun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class StunClientTest {

	/** Answers one binding request with the address it came from, XOR-ed or plain, or a foreign id. */
	private static void respond(final DatagramSocket server, final int type, final boolean sameId) {
		new Thread(() -> {
			try {
				DatagramPacket request = new DatagramPacket(new byte[64], 64);
				server.receive(request);
				ByteBuffer in = ByteBuffer.wrap(request.getData());
				byte[] address = request.getAddress().getAddress();
				int port = request.getPort();
				// Binding success header: type 0x0101 and length 12, which is one 4-byte attribute
				// header plus an 8-byte IPv4 address value. After it come bytes 4 to 19 of the
				// request (magic cookie and transaction id), giving 20 + 12 = 32 bytes in all.
				ByteBuffer answer = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12)
						.put(request.getData(), 4, 16);
				if (!sameId) {
					// Byte 19 is the last byte of the copied transaction id, so inverting it makes
					// the answer belong to another request.
					answer.put(19, (byte) ~answer.get(19));
				}
				// The attribute header is followed by a value that starts with a zero byte and
				// family 1 (IPv4).
				answer.putShort((short) type).putShort((short) 8).putShort((short) 1);
				if (type == 0x20) {
					// For XOR-MAPPED-ADDRESS (0x20), the port is XOR-ed with the cookie's top 16
					// bits and each address byte with the matching cookie byte read from the
					// request.
					port ^= 0x2112;
					for (int i = 0; i < 4; i++) {
						address[i] ^= in.get(4 + i);
					}
				}
				answer.putShort((short) port).put(address);
				server.send(new DatagramPacket(answer.array(), 32, request.getSocketAddress()));
			} catch (Exception e) {
			}
		}).start();
	}

	@Test
	public void bindingAnswerGivesTheMappedAddressElseAnError() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		DatagramSocket server = new DatagramSocket(0, loopback);
		DatagramSocket socket = new DatagramSocket(0, loopback);
		socket.setSoTimeout(2000);
		StunClient client = new StunClient(socket, "127.0.0.1:" + server.getLocalPort());

		// 0x20 tests the XOR-ed form and 0x01 tests the plain MAPPED-ADDRESS; both must decode to
		// the client socket's own address and port.
		for (int type : new int[] { 0x20, 0x01 }) {
			respond(server, type, true);
			StunResult result = client.query();
			assertEquals(loopback, result.getAddress());
			assertEquals(socket.getLocalPort(), result.getPort());
		}

		respond(server, 0x20, false);
		assertTrue(client.query().isError());
		// Nothing answers this query, so only the shortened timeout ends it.
		socket.setSoTimeout(300);
		assertTrue(client.query().isError());
		server.close();
		socket.close();
	}
}
