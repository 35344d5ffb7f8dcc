/*
 * SipSession variant whose onStart launches an EncryptedReceiverThread instead of the plain
 * receiver. On a repeat start it stops the session, clears stopped and restarts the three workers.
 * It then opens the native socket when no handle is open.
 */
package com.welrarel.transport;

import com.welrarel.callback.SipListener;
import com.welrarel.utils.CryptoKeys;

public final class EncryptedSipSession extends SipSession {

    public EncryptedSipSession(final SipListener listener, final int port,
                               final boolean dualSocket, final CryptoKeys cryptoKeys,
                               final PortHoppingSender sender) {
        super(listener, port, dualSocket, cryptoKeys, sender);
    }

    @Override
    public final void onStart() {
        if (receiverThread != null) {
            stop();
            stopped = false;
            sipWorker.startWorker();
            rtpWorker.startWorker();
            senderWorker.startWorker();
        }

        if (nativeHandle == -1) {
            openSocket(requestedPort);
        }

        receiverThread = new EncryptedReceiverThread(this);
        receiverThread.start();
    }
}
