/*
 * Base for a worker that runs a subclass's runLoop() on its own thread, fed by a lock-free queue
 * of packets that other threads add() to and the loop poll()s. stopWorker() only sets the volatile
 * stopped flag and interrupts the thread, so the thread ends only when runLoop() sees the flag and
 * returns.
 */
package com.welrarel.utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread that runs runLoop() over a queue of packets.
 */
public abstract class QueueWorker {

	protected volatile boolean stopped = false;
	private final Queue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
	private Thread thread;

	/** Starts the thread that runs runLoop(). */
	public final void startWorker() {
		// The flag is reset so a stopped worker can start again; each call makes a new thread and
		// drops the reference to the old one.
		stopped = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		});
		thread.start();
	}

	/** Ends runLoop() and wakes the thread. */
	public final void stopWorker() {
		stopped = true;
		interruptWorker();
	}

	public final void add(final byte[] data) {
		queue.add(data);
	}

	/** The oldest packet, null when none. */
	public final byte[] poll() {
		return queue.poll();
	}

	public final int pending() {
		// size() on a ConcurrentLinkedQueue walks the whole queue, so this costs time in
		// proportion to the backlog.
		return queue.size();
	}

	/** Wakes the thread from a sleep or a wait. */
	public final void interruptWorker() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** Wakes the thread from a wait on this worker. */
	public final void notifyWorker() {
		synchronized (this) {
			// notify() needs this object's monitor, which is why the call sits in a synchronized
			// block; it wakes one thread waiting on this worker.
			notify();
		}
	}

	public abstract void runLoop();
}
