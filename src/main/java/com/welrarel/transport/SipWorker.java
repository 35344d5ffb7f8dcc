package com.welrarel.transport;

import com.welrarel.utils.QueueWorker;
import com.welrarel.utils.SignalMessage;

final class SipWorker extends QueueWorker {

    final SipSession session;

    SipWorker(final SipSession session) {
        super();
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
                final byte[] data = (byte[]) poll();

                final String msg = "SIP -> DialerDEC\n"
                        + new String(data, 0, data.length);

                final SignalMessage pkt = new SignalMessage(data, data.length);

                if (session.listener != null) {
                    if (pkt.isResponse()) {
                        session.listener.onResponse(pkt);
                    } else if (pkt.isRequest()) {
                        session.listener.onRequest(pkt);
                    } else {
                        session.listener.onText(new String(data));
                    }
                }
            }

        }
    }
}
