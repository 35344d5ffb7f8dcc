/*
 * Owns the UDP signalling transport of a SIP client. It holds a native socket handle from
 * AudioInterface, an optional Java sipSocket in dual-socket mode, and three QueueWorker threads
 * for incoming SIP, incoming media and outgoing data. The constructor starts the workers. start
 * opens the socket if needed and launches a SipReceiverThread, restarting everything when called
 * again. send records the destination and queues data for SipSenderWorker. decrypt and keyBytes
 * serve the encrypted receiver, and all the threads read the protected fields directly.
 */
package com.welrarel.transport;

import com.welrarel.callback.SipListener;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.CryptoKeys;
import com.welrarel.utils.QueueWorker;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class SipSession {

    /**
     * Idle sleep for SipWorker and RtpWorker: 30 minutes, ended early by an interrupt.
     */
    protected final long timeoutMs = 1000 * 60 * 30;
    protected String remoteHost;
    protected int remotePort;
    protected DatagramSocket rtpSocket = null,
            sipSocket = null;
    /**
     * Volatile so receiver and worker threads see stop without locking.
     */
    protected volatile boolean stopped = false;
    protected AudioInterface audio;
    protected Key key;
    protected boolean dualSocket;
    protected String localIp;
    protected int localPort;
    protected Thread receiverThread = null;
    protected SipListener listener;
    protected QueueWorker sipWorker, rtpWorker,
            senderWorker;
    protected CryptoKeys cryptoKeys;
    protected PortHoppingSender sender;
    protected int requestedPort = 0;
    protected byte[] keyBytes;
    /**
     * -1 means no open native socket; start and onStart open one only in that case.
     */
    protected int nativeHandle = -1;

    public SipSession(final SipListener listener, final int port,
                      final boolean dualSocket, final CryptoKeys cryptoKeys,
                      final PortHoppingSender sender) {
        sipWorker = new SipWorker(this);
        rtpWorker = new RtpWorker(this);
        senderWorker = new SipSenderWorker(this);

        this.listener = listener;
        requestedPort = port;
        localIp = findLocalIp();

        this.dualSocket = dualSocket;

        sipWorker.startWorker();
        rtpWorker.startWorker();
        senderWorker.startWorker();

        audio = new AudioInterface();
        this.cryptoKeys = cryptoKeys;
        this.sender = sender;
    }

    public final String getLocalIp() {
        return localIp;
    }

    public final int getLocalPort() {
        return localPort;
    }

    /**
     * Stops the workers first, then sets the flag and closes the native handle. Resetting the
     * handle to -1 makes the next start open a fresh socket. sipSocket is closed only in
     * dual-socket mode.
     */
    public final void stop() {

        sipWorker.stopWorker();
        rtpWorker.stopWorker();
        senderWorker.stopWorker();

        try {
            stopped = true;
            receiverThread = null;

            if (nativeHandle != -1) {
                audio.closeUdp(nativeHandle);
                nativeHandle = -1;
            }

            if (rtpSocket != null) {
                rtpSocket.close();
            }

            rtpSocket = null;
        } catch (final Exception e) {
        }

        if (dualSocket) {
            try {

                if (sipSocket != null) {
                    sipSocket.close();
                }
                sipSocket = null;

            } catch (final Exception e) {
            }
        }
    }

    public void onStart() {
    }

    /**
     * Must be called before decrypt. The raw bytes are also kept for the XOR step the encrypted
     * receiver applies to undivided tails.
     */
    public final void setKey(final byte[] key) {
        keyBytes = key;
        this.key = new SecretKeySpec(key, new String(new char[]{}));
    }

    /**
     * A port of 0 picks a random port from 1024 to 11023. localPort is set before the open, even
     * if the open fails.
     */
    protected final void openSocket(final int udpPort) {

        if (udpPort != 0) {
            localPort = udpPort;
        } else {
            final Random random = new Random();
            localPort = random.nextInt(10000) + 1024;
        }

        try {
            nativeHandle = audio.openUdpServer(localPort);

            if (dualSocket) {
                sipSocket = new DatagramSocket();
            }

        } catch (final SocketException e) {
        }
    }

    /**
     * Returns the first non-loopback IPv4 address found, or "" when there is none or the lookup
     * fails.
     */
    private static String findLocalIp() {
        try {

            final List<NetworkInterface> list = Collections
                    .list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface ni : list) {

                final List<InetAddress> addresses = Collections
                        .list(ni.getInetAddresses());

                for (final InetAddress address : addresses) {

                    if (!address.isLoopbackAddress()) {

                        final String host = address.getHostAddress().toUpperCase();

                        if (InetAddressUtils.isIPv4Address(host)) {
                            return host;
                        }
                    }
                }
            }
        } catch (final Exception e) {
        }
        return "";
    }

    /**
     * A repeat call stops the session, clears stopped and restarts the workers before a new
     * receiver thread is launched.
     */
    public final void start() {

        if (receiverThread != null) {
            stop();
            stopped = false;
            sipWorker.startWorker();
            rtpWorker.startWorker();
            senderWorker.startWorker();
        }

        if (nativeHandle == -1) {
            openSocket(requestedPort);
        }

        receiverThread = new SipReceiverThread(this);
        receiverThread.start();
    }

    /**
     * The host and port apply to every item the sender worker sends after this point, including
     * items queued earlier.
     */
    public final void send(final String host, final int port, final byte[] data) {
        remoteHost = host;
        remotePort = port;
        senderWorker.add(data);
        senderWorker.notifyWorker();
    }

    /**
     * Bypasses the queue and sends immediately on the calling thread, ignoring failures.
     */
    public final void sendUdp(final byte[] data, final String host, final int port) {
        try {

            audio.sendUdp(nativeHandle, data, data.length, host, port);

        } catch (final Exception e) {
        }
    }

    /**
     * Builds a cipher for each call. It returns null when doFinal rejects the block size or
     * padding, and the encrypted receiver skips null results.
     */
    final byte[] decrypt(final byte[] inputData, final int length) {

        byte[] decrypted = null;
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(new String(new char[]{}));
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e1) {

        }

        try {
            decrypted = cipher.doFinal(inputData, 0, length);
        } catch (IllegalBlockSizeException | BadPaddingException e) {

        }

        return decrypted;
    }
}
