package com.welrarel.transport;

import com.welrarel.callback.SipListener;
import com.welrarel.utils.CryptoKeys;

public final class EncryptedSipSession extends SipSession {

    public EncryptedSipSession(final SipListener s, final int local_port,
                               final boolean open_socket, final CryptoKeys account,
                               final PortHoppingSender sender) {
        super(s, local_port, open_socket, account, sender);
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
            openSocket(mode);
        }

        receiverThread = new EncryptedReceiverThread(this);
        receiverThread.start();
    }
}
