/*
 * Runs the media side of one call. Audio frames from AudioEngine arrive through onPacket and leave
 * through a PacketSender, and received packets are parsed and passed to AudioEngine.handlePacket.
 * Whether a CryptoConfig is supplied selects one of two modes. Without one, the session owns a
 * plain DatagramSocket, reads it on a receiver thread and learns its public port with a STUN
 * query. With one, the transport, host, ports and public address all come from the config, and
 * onPacketReceived parses a multi-frame packet format. startCall runs init once, and stop shuts
 * down the receive loop, the engine, the sender and the socket.
 */
package com.welrarel.call;

import android.content.Context;
import android.media.AudioManager;

import com.welrarel.audio.AudioCodec;
import com.welrarel.audio.AudioEngine;
import com.welrarel.audio.JitterBuffer;
import com.welrarel.audio.PacketSender;
import com.welrarel.callback.PacketSink;
import com.welrarel.config.CryptoConfig;
import com.welrarel.sip.MediaConfig;
import com.welrarel.stun.StunClient;
import com.welrarel.stun.StunResult;
import com.welrarel.utils.StringUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class CallSession implements PacketSink {

    /**
     * Most recent packet handed to onPacketReceived.
     */
    private byte[] lastPacket;
    /**
     * Running count of sequence numbers skipped between onPacketReceived calls; it is zeroed with
     * the frame counters if it ever goes negative.
     */
    private long lostPackets = 0;
    /**
     * Frames handled so far; reset to 0 whenever it exceeds frameTotal.
     */
    private long frameCounter = 0;

    PacketSender mediaStream;
    JitterBuffer jitterFilter;
    /**
     * stopped ends receiveLoop, while running only gates whether received data is processed; stop
     * sets both.
     */
    boolean stopped = false;
    DatagramSocket socket;
    String remoteHost;
    int remotePort;
    AudioEngine audioEngine;
    boolean running;

    private boolean muted;
    private Context context;
    private MediaConfig config;

    private Thread receiverThread = null;
    CryptoConfig cryptoConfig = null;

    /**
     * Stays -1 until the first packet is seen. Afterwards it holds the next expected sequence
     * number after the last processed packet.
     */
    int lastRtpSeq = -1;

    /**
     * Zero-filled payload of the codec's size, sent in place of captured audio while muted.
     */
    private byte[] silence;
    /**
     * 0 means nothing received yet, so the loss check in onPacketReceived is skipped for the first
     * packet.
     */
    private int lastSeqRecv = 0;

    /**
     * -1 until a STUN query succeeds.
     */
    private int cachedPort = -1;
    private String publicIp = "";
    private boolean started;
    private long frameTotal = 0;

    public CallSession(final Context context, final String remoteHost,
                       final CryptoConfig cryptoConfig, final MediaConfig config)
            throws SocketException {

        this.context = context;
        this.remoteHost = remoteHost;
        remotePort = 0;

        this.cryptoConfig = cryptoConfig;
        started = false;
        this.config = config;

        silence = new byte[AudioCodec.getPayloadSize()];

        jitterFilter = new JitterBuffer();

        // Only plain mode creates a socket. The 10 second timeout makes receive return
        // periodically; the timeout exception is swallowed, so receiveLoop can re-check stopped.
        if (cryptoConfig == null) {
            socket = new DatagramSocket();
            socket.setSoTimeout(10000);
        }

    }

    // Reads RTP packets from the local socket until the session is stopped
    final void receiveLoop() {
        while (!stopped) {
            try {
                // 512-byte buffer, so longer datagrams are truncated by the socket.
                final byte[] buffer = new byte[512];
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                final byte[] data = packet.getData();
                int length = packet.getLength();
                // 12 is the fixed RTP header size. Shorter packets, and anything received while
                // not running, are dropped.
                if (running && length >= 12) {
                    // Big-endian sequence number from header bytes 2 and 3, e.g. 0x01 0x2C gives
                    // 300.
                    final int seq = (data[2] & 0xff) * 0x100 + (data[3] & 0xff);
                    // Big-endian 32-bit RTP timestamp from header bytes 4 to 7.
                    final int timestamp = (data[4] & 0xff) * 0x1000000
                            + (data[5] & 0xff) * 0x10000
                            + (data[6] & 0xff) * 0x100
                            + (data[7] & 0xff);
                    // Packets the jitter filter rejects are not played, but they still update
                    // lastRtpSeq below.
                    if (jitterFilter.accept(seq)) {
                        // payload follows the 12-byte RTP header
                        final byte[] payload = new byte[length - 12];
                        System.arraycopy(data, 12, payload, 0, length - 12);
                        // length now holds only the payload size, e.g. a 172-byte datagram becomes
                        // 160.
                        length -= 12;
                        audioEngine.handlePacket(payload, length, timestamp, 0);
                    }
                    lastRtpSeq = seq;
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Idempotent: a non-null audioEngine means init already ran. If creating the PacketSender
     * throws, mediaStream is left null.
     */
    public final void init() {
        if (audioEngine != null) {
            return;
        }
        audioEngine = new AudioEngine(context, this);
        try {
            mediaStream = new PacketSender();
            // Crypto mode sends through the MediaConfig transport. Plain mode sends on the same
            // socket that receives, so the STUN-discovered port in getLocalPort is the one the
            // remote side sees.
            if (cryptoConfig != null) {
                mediaStream.setTransport(config.getTransport());
                mediaStream.setCryptoConfig(cryptoConfig);
            } else {
                mediaStream.setSocket(socket);
            }
        } catch (final Exception e) {
            mediaStream = null;
        }

        final AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        // running is set before playback and the receiver thread start, so the first packets that
        // arrive are processed.
        running = true;

        audioEngine.startPlayback();

        StringUtils.setupAudio(audioManager);

        // Only plain mode reads its own socket; the thread runs a ReceiveLoop bound to this
        // session.
        if (cryptoConfig == null) {
            receiverThread = new Thread(new ReceiveLoop(this));
            receiverThread.start();
        }

    }

    /**
     * In crypto mode the argument is ignored and the server host from the config is used.
     */
    public final void setRemoteHost(final String remoteHost) {
        if (cryptoConfig != null) {
            this.remoteHost = cryptoConfig.getServerHost();
        } else {
            this.remoteHost = remoteHost;
        }
    }

    /**
     * In crypto mode the argument is ignored and the RTP port from the config is used.
     */
    public final void setRemotePort(final int remotePort) {
        if (cryptoConfig != null) {
            this.remotePort = cryptoConfig.getRtpPort();
        } else {
            this.remotePort = remotePort;
        }
    }

    /**
     * Crypto mode returns the config's public port and, as a side effect, sets publicIp to the
     * server host. Plain mode reuses a cached STUN result only when both port and IP are known;
     * otherwise it queries on the call socket.
     */
    public final int getLocalPort() {
        if (cryptoConfig != null) {
            publicIp = cryptoConfig.getServerHost();
            return cryptoConfig.getPublicPort();
        }

        if (cachedPort != -1 && publicIp != null && !publicIp.isEmpty()) {
            return cachedPort;
        }

        final StunClient client = new StunClient(socket, "");

        try {

            final StunResult result = client.query();

            // An error result leaves the previous values, so a first failure still returns -1.
            if (!result.isError()) {
                cachedPort = result.getPort();
                final InetAddress externalAddress = result.getAddress();
                // The textual address is upper-cased before it is stored.
                publicIp = externalAddress.getHostAddress().toUpperCase();
            }
        } catch (final Exception e) {
            // Any exception clears both cached values, so the next call queries again.
            cachedPort = -1;
            publicIp = "";
            e.printStackTrace();
        }
        return cachedPort;
    }

    /**
     * Runs once per session, in this order: init, then config.onAudioStart, then
     * audioEngine.start.
     */
    public final void startCall() {
        if (started) {
            return;
        }
        started = true;
        init();
        config.onAudioStart();
        audioEngine.start();
    }

    @Override
    public final void onPacket(final byte[] packet) {
        if (cryptoConfig == null) {
            if (muted) {

                mediaStream.sendPacket(silence, remoteHost, remotePort, false);
            } else {
                mediaStream.sendPacket(packet, remoteHost, remotePort, false);
            }
        } else {

            if (mediaStream != null) {
                mediaStream.queueFrame(packet, remoteHost, remotePort, false);
            }
        }
    }

    /**
     * Sends the digit from a new thread through DigitSender so the caller does not block; nothing
     * happens without a sender.
     */
    public final void sendDigit(final byte code) {
        if (mediaStream != null) {
            final DigitSender sender = new DigitSender(this, code);
            new Thread(sender).start();
        }
    }

    /**
     * Layout: byte 0 is the frame count, byte 1 is the first frame's length, bytes 4-5 the
     * sequence and bytes 6-9 the timestamp. Each frame is its length byte followed by its data,
     * and the first frame skips 12 more bytes. For example, with len 20 the first frame is read
     * from offset 14 to 34.
     */
    public final void onPacketReceived(final byte[] packet) {
        if (!running || packet.length < 10) {
            return;
        }

        final byte frameCount = packet[0];

        int packetSeq = ((packet[4] & 0xff) * 0x100)
                + (packet[5] & 0xff);

        int packetTimestamp = (packet[6] & 0xff) * 0x1000000
                + (packet[7] & 0xff) * 0x10000
                + (packet[8] & 0xff) * 0x100
                + (packet[9] & 0xff);

        lastPacket = packet;

        int frameLength = 0;

        if (frameCount > 0) {
            frameLength = packet[1] & 0x000000ff;
        }

        // A forward jump of 2 to 40 after a known sequence adds to the loss count and conceals up
        // to 22 missing frames. For example, last 100 and new 105 gives 4 zero-filled frames
        // flagged 1. A jump from 100 to 150 exceeds 40 and is not counted.
        if (lastSeqRecv + 1 != packetSeq && lastSeqRecv < packetSeq) {
            if (lastSeqRecv != 0) {

                if (packetSeq > lastSeqRecv
                        && (packetSeq - lastSeqRecv) <= 40) {

                    // Packet Lost
                    lostPackets += packetSeq - lastSeqRecv - 1;

                    // Concealment frames take their length from this packet's first frame, or 0
                    // when the frame count is 0.
                    final int loss = Math.min(22, packetSeq
                            - lastSeqRecv - 1);

                    for (int k = 0; k < loss; k++) {
                        audioEngine.handlePacket(new byte[frameLength],
                                frameLength, packetTimestamp, 1);
                    }
                }
            }
        }

        frameTotal += frameCount;

        // A counter that has wrapped negative resets all three counters together.
        if (frameTotal < 0 || lostPackets < 0) {
            frameCounter = 0;
            frameTotal = 0;
            lostPackets = 0;
        }

        int offset = 1;

        if (frameCounter > frameTotal) {
            frameCounter = 0;
        }

        for (int z = 0; z < frameCount; z++) {

            if (offset >= packet.length) {
                break;
            }

            frameCounter += 1;

            // Holds the sequence of the last frame handled. For example, seq 200 with 3 frames
            // leaves lastSeqRecv at 202 and lastRtpSeq at 203.
            lastSeqRecv = packetSeq;

            int len = ((int) packet[offset++]) & 0xff;

            if (z == 0) {
                offset += 12;
            }

            if (z > 0) {
                // Each later frame's timestamp advances by 8 per length byte, e.g. len 20 adds
                // 160.
                packetTimestamp += len * 8;
            }

            if (jitterFilter.accept(packetSeq)) {
                // A frame extending past the end of the packet stops processing of this packet.
                if ((offset + len) > packet.length) {
                    break;
                }
                audioEngine.handlePacket(StringUtils.copyRange(packet,
                        offset, offset + len), len, packetTimestamp, 0);
            }

            offset += len;

            packetSeq++;
        }

        lastRtpSeq = packetSeq;

    }

    /**
     * Both flags are set first so the loops stop. The 300 ms pause comes before the engine, sender
     * and socket are closed. If the first close attempt throws, the catch retries the same steps
     * once.
     */
    public final void stop() {
        running = false;
        stopped = true;

        try {
            Thread.sleep(300);
        } catch (final Exception e) {
        }
        try {
            if (audioEngine != null) {
                audioEngine.stop();
            }
            if (mediaStream != null) {
                mediaStream.close();
            }
            if (cryptoConfig == null) {
                socket.close();
            }
        } catch (final Exception e) {
            try {
                audioEngine.stop();
                mediaStream.close();
                if (cryptoConfig == null) {
                    socket.close();
                }
            } catch (final Exception e2) {
            }
        }
    }

    /**
     * Call only after init, since audioEngine is created there.
     */
    public final void setMuted(final boolean muted) {
        this.muted = muted;
        audioEngine.setMuted(muted);
    }

    /**
     * Empty until getLocalPort has obtained an address.
     */
    public final String getPublicIp() {
        return publicIp;
    }
}
