/*
 * Runs the licence_server.py script as a child process on port 47123 for tests that need a licence
 * server. start() launches it from the working directory and blocks until its first output line
 * says it is listening; stop() kills it and waits for it to exit.
 */
package com.welrarel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs the licence server's stand-in (stubs/licence-server) on 127.0.0.1:47123 for a test. */
public final class LicenceStandIn {
	private final Process process;

	private LicenceStandIn(final Process process) {
		this.process = process;
	}

	/** Starts the stand-in and waits until it listens. */
	public static LicenceStandIn start() throws IOException, InterruptedException {
		// stderr is merged into stdout, so an early error message becomes the line checked below
		// and shows in the exception.
		final Process p = new ProcessBuilder("python3", "stubs/licence-server/licence_server.py", "47123")
				.directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
		// readLine() blocks until the script prints a line or closes its output; null means it
		// ended without printing anything.
		final String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (line == null || !line.startsWith("licence stand-in listening")) {
			p.destroy();
			p.waitFor();
			throw new IllegalStateException("licence stand-in did not start: " + line);
		}
		return new LicenceStandIn(p);
	}

	/** Kills the stand-in and waits for its end. */
	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
