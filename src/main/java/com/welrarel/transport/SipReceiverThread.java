package com.welrarel.transport;

import com.welrarel.utils.SignalMessage;

final class SipReceiverThread extends Thread {

    final SipSession session;

    SipReceiverThread(final SipSession session) {
        super();
        this.session = session;
    }

    @Override
    public final void run() {

        Thread.currentThread().setName("SipReceiverThread");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (!session.stopped) {

            try {
                byte[] data = session.audio.receiveUdp(session.nativeHandle);

                final String msg2 = "SIP -> Dialer\n"
                        + new String(data, 0, data.length);

                final SignalMessage packet = new SignalMessage(data, data.length);

                if (packet.isResponse()) {
                    session.listener.onResponse(packet);
                } else if (packet.isRequest()) {
                    session.listener.onRequest(packet);
                } else {
                    session.listener.onText(new String(data, 0, data.length));
                }

            } catch (final Exception e) {
            }
        }
    }
}
