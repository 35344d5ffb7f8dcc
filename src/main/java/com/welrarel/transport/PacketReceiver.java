/*
 * Callback for datagrams read by UdpReceiveLoop on a PortHoppingSender socket.
 */
package com.welrarel.transport;

import java.net.DatagramPacket;

public interface PacketReceiver {
    void onPacket(final DatagramPacket packet);
}
