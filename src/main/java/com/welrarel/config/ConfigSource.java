/*
 * Pairs the CryptoConfig and VpnParams from one handshake into a single value that cannot be
 * changed after construction.
 */
package com.welrarel.config;

/**
 * What a handshake yields: the crypto values and the tunnel's addresses.
 */
public final class ConfigSource {
	private final CryptoConfig cryptoConfig;
	private final VpnParams vpnParams;

	public ConfigSource(final CryptoConfig cryptoConfig, final VpnParams vpnParams) {
		this.cryptoConfig = cryptoConfig;
		this.vpnParams = vpnParams;
	}

	public final CryptoConfig getCryptoConfig() {
		return cryptoConfig;
	}

	public final VpnParams getVpnParams() {
		return vpnParams;
	}
}
