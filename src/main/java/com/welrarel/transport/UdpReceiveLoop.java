/*
 * Receive loop for one PortHoppingSender socket. It passes each datagram to the sender's listener
 * until the socket is closed.
 */
package com.welrarel.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpReceiveLoop implements Runnable {

    final PortHoppingSender sender;
    private DatagramSocket socket;

    public UdpReceiveLoop(final PortHoppingSender sender,
                          final DatagramSocket socket) {
        this.sender = sender;
        this.socket = socket;
    }

    @Override
    public final void run() {

        // One buffer is reused for every packet, so the listener must copy the data before
        // returning; the next receive overwrites it.
        final byte[] data = new byte[4096];

        while (socket != null && !socket.isClosed()) {
            final DatagramPacket packet = new DatagramPacket(data,
                    data.length);
            try {
                socket.receive(packet);

                if (sender.listener != null) {
                    sender.listener.onPacket(packet);
                }

            } catch (final Exception e) {
            }
        }
    }
}
