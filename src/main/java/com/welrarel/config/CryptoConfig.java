/*
 * Mutable holder that RegistrationClient fills through setters before the call code reads it
 * through the getters. Fields stay 0 or null until set. Several values are stored but only some
 * have getters, and some getter names differ from their fields.
 */
package com.welrarel.config;

/**
 * The values of the tunnel handshake, set by RegistrationClient.
 */
public final class CryptoConfig {
	private byte[] key;
	private String serverHost;
	private int vpnSendPort;
	private String vpnSendPortText;
	private int vpnPort;
	private String vpnAddress;
	private int rtpSendPort;
	private String rtpSendPortText;
	private int rtpReceivePort;
	private int rtpPortBase;
	private int sessionId;
	private int rtpBundleSize;
	private int rtpQueueMax;
	private int rtpDropMax;
	private int vpnConnectionIndex;
	private String rtpBaseAddress;
	private String rtpSendAddress;

	public CryptoConfig() {
	}

	/**
	 * The array reference itself is stored, and getKey returns that same array, so later changes
	 * to it are seen by every reader.
	 */
	public final void setKey(final byte[] key) {
		this.key = key;
	}

	public final void setServerHost(final String serverHost) {
		this.serverHost = serverHost;
	}

	public final void setVpnSendPort(final int vpnSendPort) {
		this.vpnSendPort = vpnSendPort;
	}

	public final void setVpnSendPortText(final String vpnSendPortText) {
		this.vpnSendPortText = vpnSendPortText;
	}

	public final void setVpnPort(final int vpnPort) {
		this.vpnPort = vpnPort;
	}

	public final void setVpnAddress(final String vpnAddress) {
		this.vpnAddress = vpnAddress;
	}

	public final void setRtpSendPort(final int rtpSendPort) {
		this.rtpSendPort = rtpSendPort;
	}

	public final void setRtpSendPortText(final String rtpSendPortText) {
		this.rtpSendPortText = rtpSendPortText;
	}

	public final void setRtpReceivePort(final int rtpReceivePort) {
		this.rtpReceivePort = rtpReceivePort;
	}

	public final void setRtpPortBase(final int rtpPortBase) {
		this.rtpPortBase = rtpPortBase;
	}

	public final void setSessionId(final int sessionId) {
		this.sessionId = sessionId;
	}

	public final void setRtpBundleSize(final int rtpBundleSize) {
		this.rtpBundleSize = rtpBundleSize;
	}

	public final void setRtpQueueMax(final int rtpQueueMax) {
		this.rtpQueueMax = rtpQueueMax;
	}

	public final void setRtpDropMax(final int rtpDropMax) {
		this.rtpDropMax = rtpDropMax;
	}

	public final void setVpnConnectionIndex(final int vpnConnectionIndex) {
		this.vpnConnectionIndex = vpnConnectionIndex;
	}

	public final void setRtpBaseAddress(final String rtpBaseAddress) {
		this.rtpBaseAddress = rtpBaseAddress;
	}

	public final void setRtpSendAddress(final String rtpSendAddress) {
		this.rtpSendAddress = rtpSendAddress;
	}

	/** Ends the setting: every value is in place. */
	public final void commit() {
	}

	/** The tunnel's AES key. */
	public final byte[] getKey() {
		return key;
	}

	/** The tunnel server. */
	public final String getServerHost() {
		return serverHost;
	}

	/** The tunnel port; the client's SIP address is serverHost:vpnPort. */
	public final int getVpnPort() {
		return vpnPort;
	}

	/** Where call audio goes. */
	public final int getRtpPort() {
		// Backed by rtpSendPort, the value given to setRtpSendPort.
		return rtpSendPort;
	}

	/** The port the SDP offers. */
	public final int getPublicPort() {
		// Backed by rtpReceivePort, the value given to setRtpReceivePort.
		return rtpReceivePort;
	}

	public final int getRtpPortBase() {
		return rtpPortBase;
	}

	public final int getRtpBundleSize() {
		return rtpBundleSize;
	}

	public final int getSessionId() {
		return sessionId;
	}

	public final int getVpnConnectionIndex() {
		return vpnConnectionIndex;
	}
}
