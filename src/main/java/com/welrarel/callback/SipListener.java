/*
 * Receives a SIP session's events: notices, text, balance data, parsed requests and responses, and
 * media packets.
 */
package com.welrarel.callback;

import com.welrarel.utils.SignalMessage;

public interface SipListener {
    void onNotice(byte[] packet, int length);
    void onText(final String text);
    void onBalance(byte[] data, int length);
    void onRequest(final SignalMessage request);
    void onResponse(final SignalMessage response);
    void onMedia(byte[] packet, int length);
}
