/*
 * Queue consumer that sends queued SIP data to the session's current remoteHost and remotePort. It
 * uses the Java sipSocket in dual-socket mode and the native UDP handle otherwise.
 */
package com.welrarel.transport;

import com.welrarel.utils.QueueWorker;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

final class SipSenderWorker extends QueueWorker {

    final SipSession session;

    SipSenderWorker(final SipSession session) {
        this.session = session;
    }

    @Override
    public final void runLoop() {
        Thread.currentThread().setName("sip sender Worker");

        while (!stopped) {

            // pending is checked again inside the monitor so the worker does not wait after an
            // item has already arrived. SipSession.send calls notifyWorker after each add to end
            // the wait.
            if (pending() <= 0) {
                try {
                    synchronized (this) {
                        if (pending() <= 0) {
                            wait();
                        }
                    }
                } catch (final Exception e) {
                }
            }

            if (pending() > 0) {
                final byte[] data = poll();

                InetAddress address = null;

                try {
                    // The destination is read when an item is sent, not when it was queued, so a
                    // later send call redirects items still waiting. An unresolvable host drops
                    // the item.
                    address = InetAddress.getByName(session.remoteHost);

                } catch (final UnknownHostException e) {
                    continue;
                } catch (final Exception e) {
                    continue;
                }

                final DatagramPacket packet = new DatagramPacket(data,
                        data.length, address, session.remotePort);

                try {
                    if (session.dualSocket) {

                        session.sipSocket.send(packet);

                    } else {
                        session.audio.sendUdp(session.nativeHandle, data,
                                data.length, session.remoteHost,
                                session.remotePort);
                    }
                } catch (final SocketException e) {

                } catch (final Exception e) {
                }

            }

        }
    }
}
