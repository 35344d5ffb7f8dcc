/*
 * Makes the threads for PortHoppingSender's socket receive loops, each named "port receiver" and
 * marked daemon so that a loop still running never keeps the JVM from exiting.
 */
package com.welrarel.transport;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads for the receive loops of PortHoppingSender's sockets.
 */
final class PortThreadFactory implements ThreadFactory {

    final PortHoppingSender sender;

    PortThreadFactory(final PortHoppingSender sender) {
        this.sender = sender;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, "port receiver");
        thread.setDaemon(true);
        return thread;
    }
}
