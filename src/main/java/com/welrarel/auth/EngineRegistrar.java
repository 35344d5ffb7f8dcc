/*
 * Runs as a daemon thread that starts in the constructor, so creating the object starts the sends.
 * run() loops until stopped is set, skipping the sends while paused but still sleeping. decrypt()
 * is independent of the loop and uses the registration client's cipherKey.
 */
package com.welrarel.auth;

import com.welrarel.sip.SipEngine;

import javax.crypto.Cipher;

/**
 * Keeps the engine's server session alive: every 20 s, until stop() and while not paused, it
 * sends the engine's keep-alive and a key packet to the auth answer's server.
 */
public final class EngineRegistrar implements Runnable {
	private static final long INTERVAL = 20000L;

	private final RegistrationClient registrationClient;
	private final SipEngine engine;
	private final Thread thread;
	volatile boolean stopped = false;
	private volatile boolean paused = false;

	EngineRegistrar(RegistrationClient registrationClient, SipEngine engine) {
		this.registrationClient = registrationClient;
		this.engine = engine;
		thread = new Thread(this, "EngineRegistrar");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public final void run() {
		final ResponseParser parser = ResponseParser.getInstance();
		while (!stopped) {
			if (!paused) {
				// Each send has its own try block, so a failing keep-alive does not skip the key
				// packet and neither failure ends the thread.
				try {
					engine.sendKeepAlive();
				} catch (Exception ignored) {
				}
				try {
					// The target comes from the shared ResponseParser's getVersion() and
					// getPort().
					engine.getTransport().sendUdp(registrationClient.buildKeyPacket(),
							parser.getVersion(), parser.getPort());
				} catch (Exception ignored) {
				}
			}
			try {
				// The loop also sleeps while paused, so stopped is checked at least once every 20
				// s even with no interrupt.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException ignored) {
			}
		}
	}

	public final void pause() {
		paused = true;
	}

	public final void stop() {
		// The flag is set before the interrupt, so a sleep cut short is followed by a loop check
		// that sees it and exits.
		stopped = true;
		thread.interrupt();
	}

	/**
	 * Decrypts a 16-byte server notice with the registration key; null when that fails, as it
	 * does while the key's algorithm name stays hidden.
	 */
	public final byte[] decrypt(final byte[] data) {
		byte[] decrypted = null;
		try {
			// A new Cipher is made on every call from the key's own algorithm name. Any failure is
			// printed and gives null.
			Cipher cipher = Cipher.getInstance(registrationClient.cipherKey.getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, registrationClient.cipherKey);
			decrypted = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}
}
