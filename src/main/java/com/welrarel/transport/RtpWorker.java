/*
 * Queue consumer that delivers media packets to the session listener's onMedia on its own thread.
 */
package com.welrarel.transport;

import com.welrarel.utils.QueueWorker;

final class RtpWorker extends QueueWorker {

    final SipSession session;

    RtpWorker(final SipSession session) {
        this.session = session;
    }

    @Override
    public final void runLoop() {
        Thread.currentThread().setName("rtp Worker");

        while (!stopped) {

            // With an empty queue it sleeps for session.timeoutMs (30 minutes). An interrupt ends
            // the sleep early, and the encrypted receiver calls interruptWorker after each add.
            if (pending() <= 0) {
                try {
                    Thread.sleep(session.timeoutMs);
                } catch (final InterruptedException e) {

                }
            }

            if (pending() > 0) {
                final byte[] packet = poll();
                if (session.listener != null && packet != null) {
                    session.listener.onMedia(packet, packet.length);
                }
            }
        }
    }
}
