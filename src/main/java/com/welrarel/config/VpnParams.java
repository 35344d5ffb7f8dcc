/*
 * Mutable holder filled through setters; fields stay 0 or null until set. The remote IP is stored
 * as an int, and only the remote port and source port can be read back.
 */
package com.welrarel.config;

/**
 * The tunnel's addresses from the handshake, set by RegistrationClient.
 */
public final class VpnParams {
	private int remotePort;
	private int remoteIp;
	private String localIp;
	private int localPort;
	private String localAddress;
	private int sourcePort;

	public VpnParams() {
	}

	public final void setRemotePort(final int remotePort) {
		this.remotePort = remotePort;
	}

	public final void setRemoteIp(final int remoteIp) {
		this.remoteIp = remoteIp;
	}

	public final void setLocalIp(final String localIp) {
		this.localIp = localIp;
	}

	public final void setLocalPort(final int localPort) {
		this.localPort = localPort;
	}

	public final void setLocalAddress(final String localAddress) {
		this.localAddress = localAddress;
	}

	public final void setSourcePort(final int sourcePort) {
		this.sourcePort = sourcePort;
	}

	/** The server's port from the handshake answer. */
	public final int getRemotePort() {
		return remotePort;
	}

	/** The handshake's local port, which the SIP socket reuses so the server reaches it. */
	public final int getSourcePort() {
		return sourcePort;
	}
}
