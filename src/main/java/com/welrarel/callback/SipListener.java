package com.welrarel.callback;

import com.welrarel.utils.SignalMessage;

public interface SipListener {
    void onRtp(byte[] packet, int packetLen);
    void onText(final String s);
    void onAudioFrame(byte[] data, int lengd);
    void onRequest(final SignalMessage req);
    void onEvent(final SignalMessage request);
    void onBytes(byte[] bytes, int lengd);
}
