/*
 * Holds what a STUN binding request returned; only code in the stun package can build one, since
 * the constructor is package-private.
 */
package com.welrarel.stun;

import java.net.InetAddress;

/**
 * The address and port a STUN server saw a binding request come from; an error result has
 * neither.
 */
public final class StunResult {

    /**
     * Null marks an error result, and isError() looks only at this field, never at port.
     */
    private final InetAddress address;
    private final int port;

    StunResult(final InetAddress address, final int port) {
        this.address = address;
        this.port = port;
    }

    public final boolean isError() {
        return address == null;
    }

    public final int getPort() {
        return port;
    }

    public final InetAddress getAddress() {
        return address;
    }
}
