package com.welrarel.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpReceiveLoop implements Runnable {

    final PortHoppingSender sender;
    private DatagramSocket socket;
    private int receivedCount;

    public UdpReceiveLoop(final PortHoppingSender sender,
                          final DatagramSocket socket) {
        this.sender = sender;
        receivedCount = 0;
        this.socket = socket;
    }

    @Override
    public final void run() {

        long startTime;

        final byte[] data = new byte[4096];

        startTime = System.currentTimeMillis();

        while (socket != null && !socket.isClosed()) {
            final DatagramPacket packet = new DatagramPacket(data,
                    data.length);
            try {
                socket.receive(packet);
                receivedCount++;
                final String message = "data receive: "
                        + packet.getAddress().getHostAddress() + ":"
                        + packet.getPort();

                if (sender.listener != null) {
                    sender.listener.onPacket(packet);
                }

            } catch (final Exception e) {
            }
        }

        final long elapsedTime = System.currentTimeMillis() - startTime;

        final String msg = "socket is closed: " + receivedCount
                + " duration: " + elapsedTime;

    }
}
