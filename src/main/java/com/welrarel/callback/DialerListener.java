package com.welrarel.callback;

import com.welrarel.sip.SipEngine.DialerState;

public interface DialerListener {
    void onDialerState(final DialerState state, final int id);

    void onWarning(final String message);

    void onInfo(final String message);

    void onError(final String message);
}
