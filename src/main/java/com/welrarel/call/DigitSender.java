/*
 * Each digit gets its own DigitSender. Packet i carries duration i*160, so six packets give 160 to
 * 960, and 960 is sent as bytes 0x03, 0xC0. Packets are 20 ms apart.
 */
package com.welrarel.call;

/**
 * Sends one digit as RFC 2833 telephone-event packets (payload type 101) through the session's
 * media stream (the code is the event: 0-9, 10 for '*', 11 for '#'): a few packets of growing
 * duration, the end bit set on the last. One digit's packets go out at a time.
 */
final class DigitSender implements Runnable {

    private static final int PACKETS = 6;
    private static final int VOLUME = 10;

    private final CallSession session;
    private final byte event;

    DigitSender(final CallSession session, final byte code) {
        this.session = session;
        this.event = code;
    }

    @Override
    public final void run() {
        // Locking the session serializes digits. It also holds the session's lock for about 120 ms
        // per digit.
        synchronized (session) {
            for (int i = 1; i <= PACKETS; i++) {
                final int duration = i * 160;
                final byte[] payload = new byte[4];
                payload[0] = event;
                payload[1] = (byte) ((i == PACKETS ? 0x80 : 0) | VOLUME);
                payload[2] = (byte) (duration >> 8);
                payload[3] = (byte) duration;
                // With crypto settings the packets are queued through queueFrame; otherwise they
                // are sent directly with sendPacket.
                if (session.cryptoConfig != null) {
                    session.mediaStream.queueFrame(payload, session.remoteHost, session.remotePort, true);
                } else {
                    session.mediaStream.sendPacket(payload, session.remoteHost, session.remotePort, true);
                }
                try {
                    Thread.sleep(20);
                } catch (final InterruptedException e) {
                }
            }
        }
    }
}
