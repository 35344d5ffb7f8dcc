/*
 * Holds the per-call SIP state. The signalling server comes from ResponseParser, and the peer's
 * media host and port come from setRemoteSdp. The media session (com.welrarel.call.CallSession) is
 * created lazily and owned here. createRtpChannel may run before the peer's SDP is known, to learn
 * the local port for an offer. startMedia must follow setRemoteSdp, because it passes the stored
 * host and port on. close stops the media session and clears the peer address, and as MediaConfig
 * this class hands the media session its transport and forwards onAudioStart to the engine.
 */
package com.welrarel.sip;

import android.content.Context;

import com.welrarel.audio.AudioCodec;
import com.welrarel.auth.ResponseParser;
import com.welrarel.config.CryptoConfig;
import com.welrarel.transport.PortHoppingSender;

import java.net.SocketException;

/**
 * The SIP side of the current call: the server, the peer's media address
 * from its SDP, and the media session.
 */
public final class CallSession implements MediaConfig {
    private Context context;
    private String localAddress;
    private int localPort;
    private AccountInfo account;
    private PortHoppingSender transport;
    private CryptoConfig cryptoConfig = null;
    private com.welrarel.call.CallSession rtp = null;
    private String remoteRtpHost = null;
    private int remoteRtpPort = -1;
    /**
     * Assigned from outside the constructor. onAudioStart dereferences it, so it has to be set
     * before audio starts.
     */
    SipEngine engine;

    public CallSession(Context context, String localAddress, int localPort, AccountInfo account, PortHoppingSender transport) {
        this.context = context;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.account = account;
        this.transport = transport;
    }

    public final void setCryptoConfig(CryptoConfig cryptoConfig) {
        this.cryptoConfig = cryptoConfig;
    }

    /**
     * the SIP server from the auth answer
     */
    public final String getProxyHost() {
        return ResponseParser.getInstance().getHost();
    }

    public final int getProxyPort() {
        return ResponseParser.getInstance().getRetry();
    }

    public final String getRemoteRtpHost() {
        return this.remoteRtpHost;
    }

    /**
     * @return the peer's RTP port, -1 when none
     */
    public final int getRemoteRtpPort() {
        return this.remoteRtpPort;
    }

    /**
     * Reads the peer's media address: the connection line (c=IN IP4 host)
     * and the port of the audio line (m=audio port ...); the first payload
     * type of that line that AudioCodec has a mode for becomes its mode.
     *
     * @param sdpBody String
     */
    public final void setRemoteSdp(String sdpBody) {
        // Cleared first, so a null body, or an SDP without audio or connection lines, leaves the
        // port at -1 and the host null.
        remoteRtpHost = null;
        remoteRtpPort = -1;
        if (sdpBody == null) {
            return;
        }
        // True while inside a media section other than audio. A c= line in such a section is
        // skipped, so only the session-level line or the audio section's line is kept, the later
        // of the two winning.
        boolean otherMedia = false;
        for (String line : sdpBody.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                otherMedia = !line.startsWith("m=audio ");
                if (!otherMedia) {
                    // For m=audio 49170 RTP/AVP 0 18 the words are m=audio, 49170, RTP/AVP, 0 and
                    // 18. The port is words[1] and payload types start at index 3; here 0 is met
                    // first and becomes the mode.
                    String[] words = line.split(" +");
                    remoteRtpPort = Integer.parseInt(words[1]);
                    for (int i = 3; i < words.length; i++) {
                        // Only the listed payload types are considered, in the peer's order. If
                        // none matches, the codec mode stays as it was.
                        if (words[i].matches("18|3|0|97")) {
                            AudioCodec.setMode(Integer.parseInt(words[i]));
                            break;
                        }
                    }
                }
            } else if (line.startsWith("c=") && !otherMedia) {
                // For c=IN IP4 host the parts are IN, IP4 and the host, so a line with fewer than
                // three parts is ignored.
                String[] parts = line.substring(2).trim().split(" +");
                if (parts.length >= 3) {
                    remoteRtpHost = parts[2];
                }
            }
        }
    }

    /**
     * @return the call's media session, null when none
     */
    public final com.welrarel.call.CallSession getRtpChannel() {
        return this.rtp;
    }

    /**
     * Creates the media session when there is none (plain RTP over its own
     * socket when there is no crypto config).
     *
     * @return the media session, null when it could not be made
     */
    public final com.welrarel.call.CallSession createRtpChannel() {
        if (rtp == null) {
            try {
                // The peer host may still be null here when this runs before setRemoteSdp, as it
                // does when an INVITE is built. startMedia sets host and port again afterwards.
                rtp = new com.welrarel.call.CallSession(context, remoteRtpHost, cryptoConfig, this);
            } catch (SocketException e) {
                // On a socket failure rtp stays null: this call returns null and the next call
                // tries again.
                e.printStackTrace();
            }
        }
        return rtp;
    }

    /**
     * Starts the media session towards the peer's address from its SDP.
     */
    public final void startMedia() {
        // Reuses the session made earlier for the local SDP port, so the port that was offered is
        // the one actually used.
        com.welrarel.call.CallSession channel = createRtpChannel();
        if (channel != null) {
            channel.setRemoteHost(remoteRtpHost);
            channel.setRemotePort(remoteRtpPort);
            channel.startCall();
        }
    }

    /**
     * Stops and drops the media session.
     */
    public final void close() {
        if (rtp != null) {
            rtp.stop();
            rtp = null;
        }
        // Clearing the peer address keeps a later call from sending media to this call's peer
        // before its own SDP is read.
        remoteRtpHost = null;
        remoteRtpPort = -1;
    }

    @Override
    public final PortHoppingSender getTransport() {
        return this.transport;
    }

    /**
     * Tells the tunnel at once where the call's audio goes.
     */
    @Override
    public final void onAudioStart() {
        engine.sendKeepAlive();
    }
}
