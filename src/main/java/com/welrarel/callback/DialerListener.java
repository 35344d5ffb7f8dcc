/*
 * Callback for dialer state changes with an error code, incoming callers, info messages and
 * balance text.
 */
package com.welrarel.callback;

import com.welrarel.sip.SipEngine.DialerState;

public interface DialerListener {
    void onDialerState(final DialerState state, final int errorCode);

    void onIncomingCall(final String caller);

    void onInfo(final String message);

    void onBalance(final String balance);
}
