/*
 * Receives outgoing packet buffers; CallSession implements it to send audio frames.
 */
package com.welrarel.callback;

public interface PacketSink {
    void onPacket(final byte[] buffer);
}
