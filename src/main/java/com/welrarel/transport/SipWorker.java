/*
 * Queue consumer that parses each queued SIP payload into a SignalMessage and calls the listener's
 * onResponse, onRequest or onText on this worker thread. When idle it sleeps for timeoutMs until
 * an interrupt; the encrypted receiver calls interruptWorker after each add.
 */
package com.welrarel.transport;

import com.welrarel.utils.QueueWorker;
import com.welrarel.utils.SignalMessage;

final class SipWorker extends QueueWorker {

    final SipSession session;

    SipWorker(final SipSession session) {
        this.session = session;
    }

    @Override
    public final void runLoop() {
        Thread.currentThread().setName("Sip Worker");

        while (!stopped) {

            if (pending() <= 0) {
                try {
                    Thread.sleep(session.timeoutMs);
                } catch (final InterruptedException e) {

                }
            }

            if (pending() > 0) {
                final byte[] data = poll();

                final SignalMessage message = new SignalMessage(data, data.length);

                // Items are still polled and discarded while no listener is set.
                if (session.listener != null) {
                    if (message.isResponse()) {
                        session.listener.onResponse(message);
                    } else if (message.isRequest()) {
                        session.listener.onRequest(message);
                    } else {
                        session.listener.onText(new String(data));
                    }
                }
            }

        }
    }
}
