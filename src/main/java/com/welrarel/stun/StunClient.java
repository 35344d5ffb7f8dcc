/*
 * Learns the public address and port a NAT gives a UDP socket. query parses the server string,
 * sends one 20-byte binding request with a random transaction id, and waits for a single datagram
 * on the same socket. parse accepts only a binding success whose cookie and transaction id match
 * the request. It returns the first XOR-MAPPED-ADDRESS, else the last MAPPED-ADDRESS. Every
 * failure, from a bad port string to a timeout, ends as the shared ERROR result.
 */
package com.welrarel.stun;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Asks a STUN server (RFC 5389) for the public address of a UDP socket with one binding request
 * sent on that socket. The answer is awaited within the socket's timeout.
 */
public final class StunClient {

    private static final int DEFAULT_PORT = 3478;
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final short BINDING_REQUEST = 0x0001;
    private static final short BINDING_SUCCESS = 0x0101;
    private static final int MAPPED_ADDRESS = 0x0001;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    /**
     * One shared value, built with a null address and port -1, is returned for every failure.
     */
    private static final StunResult ERROR = new StunResult(null, -1);

    private final DatagramSocket socket;
    private final String server;

    /**
     * @param server "host[:port]", port 3478 when none is given
     */
    public StunClient(final DatagramSocket socket, final String server) {
        this.socket = socket;
        this.server = server;
    }

    /**
     * @return the mapped address and port, or an error result on timeout or a bad answer
     */
    public final StunResult query() {
        try {
            String host = server;
            int port = DEFAULT_PORT;
            // lastIndexOf splits host:19302 into the host and port 19302; a plain host keeps port
            // 3478.
            final int colon = server.lastIndexOf(':');
            if (colon >= 0) {
                host = server.substring(0, colon);
                port = Integer.parseInt(server.substring(colon + 1));
            }

            // header: type, length 0, magic cookie, 12-byte transaction id
            final byte[] request = new byte[20];
            final byte[] transactionId = new byte[12];
            new Random().nextBytes(transactionId);
            // ByteBuffer writes big-endian by default, which is the network byte order STUN uses.
            ByteBuffer.wrap(request).putShort(BINDING_REQUEST).putShort((short) 0)
                    .putInt(MAGIC_COOKIE).put(transactionId);
            socket.send(new DatagramPacket(request, request.length,
                    InetAddress.getByName(host), port));

            // 548 bytes holds one answer; the socket cuts a longer datagram and drops its tail.
            final byte[] answer = new byte[548];
            final DatagramPacket packet = new DatagramPacket(answer, answer.length);
            // Blocks until a datagram arrives or the socket's timeout throws, which the catch
            // turns into ERROR. Any datagram is taken, and parse rejects one whose transaction id
            // differs.
            socket.receive(packet);
            return parse(answer, packet.getLength(), request);
        } catch (final Exception e) {
            return ERROR;
        }
    }

    // reads XOR-MAPPED-ADDRESS, else MAPPED-ADDRESS, from a binding success answer to request
    private static StunResult parse(final byte[] data, final int length, final byte[] request)
            throws Exception {
        final ByteBuffer in = ByteBuffer.wrap(data, 0, length);
        // Bytes 4 to 19 hold the cookie and transaction id, so one comparison with the request
        // rejects stale or foreign answers.
        if (length < 20 || in.getShort(0) != BINDING_SUCCESS
                || !Arrays.equals(Arrays.copyOfRange(data, 4, 20),
                Arrays.copyOfRange(request, 4, 20))) {
            return ERROR;
        }
        StunResult result = ERROR;
        // The header's length field bounds the attributes, but never past what was received: a
        // header claiming 200 bytes in a 60-byte datagram stops at byte 60.
        final int end = Math.min(length, 20 + (in.getShort(2) & 0xffff));
        int pos = 20;
        while (pos + 4 <= end) {
            final int type = in.getShort(pos) & 0xffff;
            final int len = in.getShort(pos + 2) & 0xffff;
            final int value = pos + 4;
            // The family byte follows a reserved byte; family 1 is IPv4 with 4 address bytes, and
            // anything else is read as 16.
            final int size = data[value + 1] == 1 ? 4 : 16;
            if ((type == XOR_MAPPED_ADDRESS || type == MAPPED_ADDRESS)
                    && value + len <= end && len >= 4 + size) {
                final byte[] address = Arrays.copyOfRange(data, value + 4, value + 4 + size);
                int port = in.getShort(value + 2) & 0xffff;
                if (type == XOR_MAPPED_ADDRESS) {
                    // port by the cookie's high half, address by the cookie and transaction id
                    port ^= MAGIC_COOKIE >>> 16;
                    for (int i = 0; i < size; i++) {
                        // request[4..7] is the cookie and request[8..19] the transaction id. An
                        // IPv4 address is therefore XORed with the cookie alone, and an IPv6
                        // address with the cookie followed by the id.
                        address[i] ^= request[4 + i];
                    }
                    return new StunResult(InetAddress.getByAddress(address), port);
                }
                result = new StunResult(InetAddress.getByAddress(address), port);
            }
            // Attribute values are padded to multiples of 4, so a len of 5 advances 8 bytes past
            // the value start.
            pos = value + ((len + 3) & ~3);
        }
        return result;
    }
}
