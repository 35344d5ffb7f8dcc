/*
 * Drives a SIP dialer: it owns the transport, the call session, a registrar and an incoming-call
 * handler, and relays their events to a DialerListener. Outgoing control data goes through
 * sendPacket, which either sends it as-is to the session's proxy or, when a CryptoConfig is
 * present, frames it, AES-encrypts it and pads it with random bytes for the configured server.
 * Inbound signal messages are offered first to the registrar and then to the incoming-call
 * handler, and media goes to the session's RTP channel. One state field gates dial, answer and
 * hangUp, and setState is the path that also tells the listener.
 */
package com.welrarel.sip;

import android.content.Context;

import com.welrarel.auth.AuthSession;
import com.welrarel.auth.ResponseParser;
import com.welrarel.callback.DialerListener;
import com.welrarel.callback.SipListener;
import com.welrarel.config.ConfigSource;
import com.welrarel.config.CryptoConfig;
import com.welrarel.transport.EncryptedSipSession;
import com.welrarel.transport.PacketReceiver;
import com.welrarel.transport.PortHoppingSender;
import com.welrarel.transport.SipSession;
import com.welrarel.utils.CryptoKeys;
import com.welrarel.utils.SignalMessage;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements both listener interfaces and passes itself to the transport, registrar, incoming-call
 * handler and call session it builds.
 */
public final class SipEngine implements SipListener, PacketReceiver {
    /** The dialer's states, reported to the listener. */
    public enum DialerState {
        STATE_UNREGISTERED, STATE_REGISTERING, STATE_REGISTERED, STATE_CONNECTING, STATE_CONNECTED,
        STATE_INVITING, STATE_RINGING, STATE_INCOMING, STATE_RTP, STATE_CALL_END, STATE_AUTHENTICATING,
        STATE_AUTH_ERROR, STATE_NETWORK_ERROR, STATE_NO_NETWORK
    }

    private SipSession transport;
    private Registrar registrar;
    private IncomingCallHandler incomingHandler;
    private CallSession session;
    private Context context;
    /**
     * Package-private so classes in this package can read them directly. The plain constructor
     * takes them from the transport, and the configured constructor takes them from the
     * CryptoConfig server host and VPN port.
     */
    String localAddress;
    int localPort;
    /**
     * Read by dial, answer and hangUp. Only setState also notifies the listener, so the direct
     * assignments in catch blocks change it silently.
     */
    DialerState state;
    private DialerListener listener;
    /**
     * Set by the first media packet so STATE_RTP is reported once per call; dial and hangUp clear
     * it.
     */
    private boolean rtpActive;
    /**
     * Built only by the configured constructor. It stays null in the plain constructor, and also
     * stays null there if creating it throws SocketException.
     */
    private PortHoppingSender rtpSender;
    private CryptoKeys cryptoKeys;
    // Encryption settings; null when packets are sent unencrypted.
    private CryptoConfig cryptoConfig = null;

    // AES key used by encrypt()
    private SecretKeySpec cipherKey;
    /**
     * When its engine is present, that engine decrypts 16-byte notices in onNotice.
     */
    private AuthSession authSession;

    /**
     * Builds an unencrypted engine. The transport is started first so its local IP and port can
     * seed the call session, which uses the shared AccountInfo instance.
     */
    public SipEngine(Context context, DialerListener listener, AuthSession authSession) {
        this.context = context;
        state = DialerState.STATE_UNREGISTERED;
        cryptoKeys = new CryptoKeys(context);
        // rtpSender is still null at this point, so neither the transport nor the session gets a
        // port-hopping sender.
        this.transport = new EncryptedSipSession(this, 0, false, cryptoKeys, rtpSender);
        this.transport.start();
        this.localAddress = this.transport.getLocalIp();
        this.localPort = this.transport.getLocalPort();
        this.listener = listener;
        this.session = new CallSession(context, this.localAddress, this.localPort, AccountInfo.getInstance(), this.rtpSender);
        this.session.engine = this;
        this.registrar = new Registrar(this);
        incomingHandler = new IncomingCallHandler(this);
        this.authSession = authSession;
    }

    /**
     * Builds an encrypted engine from the config. The RTP sender must exist before the transport
     * and call session are created, because both receive it.
     */
    public SipEngine(Context context, AccountInfo params, DialerListener listener, AuthSession authSession, ConfigSource config, int sipPort) {
        this.context = context;
        cryptoConfig = config.getCryptoConfig();
        // The same key bytes are handed to the transport below; encrypt uses this copy.
        cipherKey = new SecretKeySpec(cryptoConfig.getKey(), "AES");
        state = DialerState.STATE_UNREGISTERED;
        cryptoKeys = new CryptoKeys(context);
        try {
            int rtpPort = config.getCryptoConfig().getRtpPort();
            int serverPort = config.getVpnParams().getRemotePort();
            int rtpPortBase = config.getCryptoConfig().getRtpPortBase();
            rtpSender = new PortHoppingSender(this, rtpPort, serverPort, rtpPortBase);
        } catch (SocketException e) {
            // The exception is only printed, and rtpSender is left null for the transport and
            // session.
            e.printStackTrace();
        }
        this.transport = new EncryptedSipSession(this, sipPort, true, cryptoKeys, rtpSender);
        this.transport.setKey(cryptoConfig.getKey());
        this.transport.onStart();
        // Unlike the plain constructor, the address and port come from the config rather than from
        // the transport.
        this.localAddress = cryptoConfig.getServerHost();
        this.localPort = cryptoConfig.getVpnPort();
        this.listener = listener;
        this.session = new CallSession(context, this.localAddress, this.localPort, params, this.rtpSender);
        this.session.setCryptoConfig(cryptoConfig);
        this.session.engine = this;
        this.registrar = new Registrar(this);
        incomingHandler = new IncomingCallHandler(this);
        this.authSession = authSession;

        byte[] ip = new byte[6];
        String[] ipSegments = ResponseParser.getInstance().getHost().trim().split("\\.");
        ip[0] = (byte) Short.parseShort(ipSegments[0]);
        ip[1] = (byte) Short.parseShort(ipSegments[1]);
        ip[2] = (byte) Short.parseShort(ipSegments[2]);
        ip[3] = (byte) Short.parseShort(ipSegments[3]);

        int port = ResponseParser.getInstance().getRetry();
        ip[4] = (byte) (port / 256);
        ip[5] = (byte) (port % 256);
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * send a balance request
     */
    public final void sendBalance() {
        AccountInfo account = AccountInfo.getInstance();
        // A '*'-started, '|'-separated, '#'-ended text with a fresh random two-letter tag after
        // the username and after the password, sent as type 8.
        String str = "*Balance|" + account.getUsername() + "|" + randomTag() + "|" + account.getPassword() + "|" + randomTag() + "|" + account.getDeviceId() + "#";
        sendPacket(str.getBytes(), 8);
    }

    /**
     * Returns two random uppercase ASCII letters: nextInt(26)+65 yields codes 65 to 90, which are
     * 'A' to 'Z'.
     */
    private static String randomTag() {
        Random random = new Random();
        String tag = "" + (char) (random.nextInt(26) + 65);
        tag += (char) (random.nextInt(26) + 65);
        return tag;
    }

    /**
     * get transport
     */
    public final SipSession getTransport() {
        return this.transport;
    }

    /**
     * register request to remote server
     */
    public final void register() {
        state = DialerState.STATE_REGISTERING;
        // The listener sees STATE_REGISTERING before the registrar is asked; an immediate failure
        // then reports STATE_UNREGISTERED.
        setState(state, 0);
        refreshRegistration();
    }

    /**
     * Calls the number through the registrar, only while registered.
     *
     * @param number String
     */
    public final void dial(String number) {
        rtpActive = false;
        // Does nothing unless registered. If the registrar throws, the state is reset to
        // STATE_REGISTERED without telling the listener.
        if (state == DialerState.STATE_REGISTERED) {
            try {
                registrar.call(number);
            } catch (Exception e) {
                state = DialerState.STATE_REGISTERED;
            }
        }
    }

    public final void answer() {
        if (state == DialerState.STATE_INCOMING) {
            incomingHandler.answer();
        }
    }

    public final void hangUp() {
        boolean canceled;
        rtpActive = false;
        // Outside the four call states, it only closes the call session. Inside them, it tries the
        // registrar and falls back to the incoming handler.
        if (state != DialerState.STATE_CONNECTED
                && state != DialerState.STATE_INVITING
                && state != DialerState.STATE_RINGING
                && state != DialerState.STATE_INCOMING) {
            if (session != null) {
                session.close();
            }
        } else {
            canceled = false;
            try {
                registrar.hangUp();
                // Reached only when registrar.hangUp returns normally, so the incoming handler is
                // tried only after an exception.
                canceled = true;
            } catch (Exception ignored) {
            }
            if (!canceled) {
                try {
                    incomingHandler.hangUp();
                } catch (Exception e) {
                    state = DialerState.STATE_REGISTERED;
                }
            }
        }
    }

    public final CallSession getSession() {
        return this.session;
    }

    public final void refreshRegistration() {
        try {
            registrar.register();
        } catch (Exception e) {
            // On failure the listener is told directly rather than through setState.
            state = DialerState.STATE_UNREGISTERED;
            listener.onDialerState(state, 0);
        }
    }

    public final void sendKeepAlive() {
        if (this.session.getRemoteRtpPort() != -1) {
            byte[] remote = new byte[8];
            String[] ipSegments = this.session.getRemoteRtpHost().trim().split("\\.");
            remote[0] = (byte) Short.parseShort(ipSegments[0]);
            remote[1] = (byte) Short.parseShort(ipSegments[1]);
            remote[2] = (byte) Short.parseShort(ipSegments[2]);
            remote[3] = (byte) Short.parseShort(ipSegments[3]);
            int port = this.session.getRemoteRtpPort();
            remote[4] = (byte) (port / 256);
            remote[5] = (byte) (port % 256);
            remote[6] = (byte) ((port + 1) / 256);
            remote[7] = (byte) ((port + 1) % 256);
            sendPacket(remote, 5);
        }
    }

    public final void sendMessage(String message) {
        // Sends the text's bytes, in the platform default charset, as type 1.
        sendPacket(message.getBytes(), 1);
    }

    /**
     * send data to remote
     *
     * @param data byte[]
     * @param type int
     */
    private void sendPacket(byte[] data, int type) {
        if (cryptoConfig != null) {

            // [ packetVersion:2 flags:2 length ]
            // Length covers the SIP payload, NOT including the header
            // Align the packet to 16 (encryption block size)
            int packetSize = data.length + 6;
            // Rounds up to a multiple of 16 for unpadded AES, and an exact multiple still gains a
            // full 16 bytes. For 20 data bytes, 26 becomes 32; for 10 data bytes, 16 becomes 32.
            packetSize += 16 - packetSize % 16;
            byte[] protocolPacket = new byte[packetSize];
            int length = data.length;
            // The header is the session id in two bytes, two zero bytes, then the type in the high
            // four bits of byte 4 and the 12-bit length across the low four bits and byte 5. For
            // type 8 and length 300, byte 4 is 1+128=129 and byte 5 is 44. Lengths must stay below
            // 4096 to keep out of the type bits.
            protocolPacket[0] = (byte) (cryptoConfig.getSessionId() / 256);
            protocolPacket[1] = (byte) (cryptoConfig.getSessionId() % 256);
            protocolPacket[2] = 0;
            protocolPacket[3] = 0;
            protocolPacket[4] = (byte) ((length / 256) + (type & 15) * 16);
            protocolPacket[5] = (byte) (length % 256);
            System.arraycopy(data, 0, protocolPacket, 6, data.length);

            byte[] encrypted = encrypt(protocolPacket);

            // Mixes encrypted + plain data
            // [ packetVersion:2 encrypted random_padding:0-12 ]
            Random random = new Random();
            // The outer packet is two bytes of connection index, the ciphertext, then 0 to 12
            // random bytes, so its size varies from send to send even for the same data.
            byte[] finalPacket = new byte[random.nextInt(13) + 2 + encrypted.length];

            finalPacket[0] = (byte) (cryptoConfig.getVpnConnectionIndex() / 256);
            finalPacket[1] = (byte) (cryptoConfig.getVpnConnectionIndex() % 256);

            // Add padding
            for (int i = encrypted.length + 2; i < finalPacket.length; i++) {
                finalPacket[i] = (byte) random.nextInt(256);
            }

            System.arraycopy(encrypted, 0, finalPacket, 2, encrypted.length);

            // Encrypted packets always go to the config's server host and VPN port, never to the
            // session proxy.
            this.transport.send(cryptoConfig.getServerHost(), cryptoConfig.getVpnPort(), finalPacket);
        } else {
            this.transport.send(this.session.getProxyHost(), this.session.getProxyPort(), data);
        }
    }

    /**
     * ECB without padding requires the input length to be a multiple of 16, which sendPacket
     * ensures. Any exception is printed and null is returned.
     */
    private byte[] encrypt(byte[] data) {
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, this.cipherKey);
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    public final Registrar getRegistrar() {
        return this.registrar;
    }

    public final boolean isActive() {
        // True while either the registrar or the incoming-call handler reports activity.
        return registrar.isActive() || incomingHandler.isActive();
    }

    /**
     * finalize
     *
     * @throws Throwable Throwable
     */
    @Override
    public final void finalize() throws Throwable {
        // Timers, the registrar and the RTP sender are stopped first. The transport stop and
        // registrar finalize sit in the finally block, each with its own catch, so they run even
        // if the earlier teardown throws.
        try {
            registrar.setTimer(0);
            registrar.stop();
            incomingHandler.setTimer(0);
            if (this.rtpSender != null) {
                rtpSender.shutdown();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                this.transport.stop();
            } catch (Exception ignored) {
            }

            try {
                registrar.finalize();
            } catch (Exception ignored) {
            }

        }

        super.finalize();
    }

    /**
     * Passes a signal message to the registrar, or to the incoming call
     * handler if the registrar did not take it.
     *
     * @param message SignalMessage
     */
    @Override
    public final synchronized void onRequest(SignalMessage message) {
        // Any exception from the registrar leaves handled false, so the incoming handler then
        // receives the same request.
        boolean handled = false;
        try {
            if (message != null && message.isRequest()) {
                registrar.handleSignal(message);
                handled = true;
            }
        } catch (Exception ignored) {
        }
        // not taken by the registrar: the incoming call handler
        try {
            if (!handled && message != null && message.isRequest()) {
                incomingHandler.handleSignal(message);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes a signal message to the registrar, or to the incoming call
     * handler if the registrar did not take it.
     *
     * @param message SignalMessage
     */
    @Override
    public final synchronized void onResponse(SignalMessage message) {
        // Same routing as onRequest, applied to responses.
        boolean handled = false;
        try {
            if (message != null && message.isResponse()) {
                registrar.handleSignal(message);
                handled = true;
            }
        } catch (Exception ignored) {
        }
        try {
            if (!handled && message != null && message.isResponse()) {
                incomingHandler.handleSignal(message);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the new state and reports it to the listener.
     *
     * @param newState  DialerState
     * @param stateCode int
     */
    public final void setState(DialerState newState, int stateCode) {
        // Both the plain and configured paths rely on this to keep the field and the listener in
        // step.
        this.state = newState;
        this.listener.onDialerState(this.state, stateCode);
    }

    /**
     * Passes received media data to the call session.
     *
     * @param data byte[]
     * @param len  int
     */
    @Override
    public final void onMedia(byte[] data, int len) {
        // Ignores null or empty data. The first packet after dial or hangUp reports STATE_RTP
        // once. The whole array is passed on, since len is only checked, and channel errors are
        // dropped.
        if (data != null && len > 0) {
            if (!rtpActive && listener != null) {
                listener.onDialerState(DialerState.STATE_RTP, 0);
                rtpActive = true;
            }
            try {
                session.getRtpChannel().onPacketReceived(data);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * @param text String
     */
    @Override
    public final void onText(String text) {
        listener.onInfo(text);
    }

    @Override
    public final void onNotice(byte[] data, int len) {
        String decrypted;

        // Notices of 10 bytes or fewer are tested by XORing the first two bytes, and the result
        // overwrites data[0] in the caller's array. Exactly 16-byte notices are decrypted when the
        // auth session has an engine. Lengths 11 to 15 and above 16 are ignored.
        if (len <= 10) {
            data[0] = (byte) (data[0] ^ data[1]);
            if (data[0] == 37) {
                listener.onInfo("NVC");
            }
        } else if (len == 16 && this.authSession.getEngine() != null) {
            decrypted = new String(this.authSession.getEngine().decrypt(data));
            // Keeps only the text before the first '#', if there is one.
            if (decrypted.indexOf('#') >= 0) {
                decrypted = decrypted.substring(0, decrypted.indexOf('#'));
            }
            // Only these two replies reach onInfo; any other decrypted text is dropped.
            if (decrypted.equals("NVC")) {
                this.listener.onInfo(decrypted);
            } else if (decrypted.equalsIgnoreCase("OK")) {
                this.listener.onInfo(decrypted);

            }
        }
    }

    /**
     * @param data byte[]
     * @param len  int
     */
    @Override
    public final void onBalance(byte[] data, int len) {
        // Decodes only the first len bytes, using the default charset.
        listener.onBalance(new String(data, 0, len));
    }

    public final void onIncomingCall(String caller) {
        this.listener.onIncomingCall(caller);
    }

    /**
     * Raw packets delivered here are ignored.
     */
    @Override
    public final void onPacket(DatagramPacket packet) {
    }
}
