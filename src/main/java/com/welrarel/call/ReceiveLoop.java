/*
 * Thread body that only calls session.receiveLoop(), so that the blocking loop runs off the
 * caller's thread.
 */
package com.welrarel.call;

/**
 * Runs the session's plain-mode RTP receive loop on its own thread.
 */
final class ReceiveLoop implements Runnable {

    private final CallSession session;

    ReceiveLoop(final CallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        session.receiveLoop();
    }
}
