/*
 * Sends datagrams while rotating through a ring of ten DatagramSocket slots. After every ten sends
 * it moves to the next slot and replaces that slot's socket with a new one on an ephemeral local
 * port. Each new socket gets a UdpReceiveLoop on the cached thread pool that passes replies to the
 * listener. A loop ends once its socket is closed. shutdown stops the pool and closes every
 * socket.
 */
package com.welrarel.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PortHoppingSender {

    private int maxPort;

    /**
     * Sends made on the current socket, cycling from 0 to 9.
     */
    private int sentInWindow;
    private int currentSocket = 0;
    private int[] ports = new int[10];
    private DatagramSocket[] sockets = new DatagramSocket[10];

    private int minPort;
    PacketReceiver listener;
    private Future<?>[] futures = new Future[10];
    private Random random;
    private ExecutorService executor;

    public PortHoppingSender(final PacketReceiver listener, final int minPort, final int maxPort, int basePort)
            throws SocketException {

        this.listener = listener;

        for (int z = 0; z < sockets.length; z++) {
            sockets[z] = null;
        }

        this.minPort = minPort;
        this.maxPort = maxPort;
        currentSocket = 0;
        sentInWindow = 0;
        random = new Random();

        // Each port is 1 to 10 above the previous one. For example, base 5000 with steps 3 and 7
        // gives 5003 and 5010.
        for (int i = 0; i < ports.length; i++) {
            basePort += random.nextInt(10) + 1;
            ports[i] = basePort;
        }

        executor = Executors.newCachedThreadPool(new PortThreadFactory(this));

        openSocket();
    }

    private void openSocket() throws SocketException {

        // Closing the old socket in the slot ends its UdpReceiveLoop, which exits once the socket
        // is closed.
        if (sockets[currentSocket] != null && !sockets[currentSocket].isClosed()) {
            sockets[currentSocket].close();
            sockets[currentSocket] = null;
        }

        sockets[currentSocket] = new DatagramSocket();

        futures[currentSocket] = executor.submit(new UdpReceiveLoop(this,
                sockets[currentSocket]));

    }

    /**
     * A failed send is only printed, and it still counts toward rotation.
     */
    public final void send(final DatagramPacket packet) {

        try {
            sockets[currentSocket].send(packet);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        sentInWindow++;
        if (sentInWindow >= 10) {
            sentInWindow = 0;
        }

        if (sentInWindow == 0) {
            // For example, the 10th send on slot 0 moves to slot 1 and reopens it; after 100 sends
            // the ring is back at slot 0.
            currentSocket = (currentSocket + 1) % 10;

            try {
                openSocket();
            } catch (final SocketException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * shutdownNow interrupts the pool, and closing each socket makes its blocked receive throw so
     * the loops exit.
     */
    public final void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
        for (final DatagramSocket socket : sockets) {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
