/*
 * Plain receiver thread that blocks on the session's native UDP handle. It classifies each
 * datagram as a SIP response, a request or other text, and calls the matching listener method
 * directly on this thread. Every exception, including one from a null read, is swallowed, and the
 * loop continues until the session is stopped.
 */
package com.welrarel.transport;

import com.welrarel.utils.SignalMessage;

final class SipReceiverThread extends Thread {

    final SipSession session;

    SipReceiverThread(final SipSession session) {
        this.session = session;
    }

    @Override
    public final void run() {

        Thread.currentThread().setName("SipReceiverThread");

        // Runs at urgent audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (!session.stopped) {

            try {
                byte[] data = session.audio.receiveUdp(session.nativeHandle);

                final SignalMessage message = new SignalMessage(data, data.length);

                if (message.isResponse()) {
                    session.listener.onResponse(message);
                } else if (message.isRequest()) {
                    session.listener.onRequest(message);
                } else {
                    session.listener.onText(new String(data, 0, data.length));
                }

            } catch (final Exception e) {
            }
        }
    }
}
