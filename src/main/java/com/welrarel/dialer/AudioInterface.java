/*
 * Java wrapper over the native dialer-jni library. It covers UDP socket handles, iLBC, GSM and
 * G.711 codecs, a processing step over mic and speaker samples, and an auth string generator. The
 * static initializer loads the library and initialises the codecs once per class load. If loading
 * fails the error is swallowed and loaded stays false; calls to the natives would then throw
 * UnsatisfiedLinkError. The public methods are thin pass-throughs: openUdpServer returns a handle
 * used by sendUdp, receiveUdp and closeUdp.
 */
package com.welrarel.dialer;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.utils.CodecUtils;

public class AudioInterface {
    /**
     * Only openStream checks this flag; the other wrappers call the natives regardless.
     */
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("dialer-jni");
            loaded = true;

            // Runs when the class is first used, so the application context must already be
            // available at that point.
            initCodec(CodecUtils.codecInitData(WelrarelApplication
                    .getAppContext()));

            initGSMCodec();

            initilbc(30);

        } catch (final UnsatisfiedLinkError ule) {

        }
    }

    /**
     * SipSession keeps the returned value in nativeHandle and treats -1 as no open socket.
     */
    private static native int openudpserver(int port);

    private static native void sendudp1(int handle, byte[] data,
                                        int len, String address, int port);

    private static native int closeudp(int handle);

    /**
     * Returns the received datagram, or null; the encrypted receiver skips null results.
     */
    private static native byte[] rcvudp(int handle);

    public native int encodeilbc(byte[] samples, int inOffset,
                                 int len, byte[] result, int resultOffset);

    public native int decodeilbc(byte[] data, int inOffset, int len,
                                 byte[] result, int resultOffset);

    /**
     * Instance method, so processAudio needs an AudioInterface object rather than a static call.
     */
    private native short[] process(short[] mic, short[] speaker,
                                   int length);

    public static byte[] initAudio() {
        return audioinit();
    }

    private static native byte[] audioinit();

    private static native byte[] encode(byte[] sample, int len);

    private static native byte[] decode(byte[] data, int offset, int len);

    private static native int initilbc(int pcklen);

    private static native void initCodec(byte[] packageName);

    private static native String getauth(int maxReceived, int batteryLow,
                                         int mutedVolume, int radioConnected, int deviceType, long seed,
                                         int netType);

    private static native short[] encodeg711(short[] sample, int len);

    private static native short[] decodeg711(short[] sample, int offset, int len);
    private static native void initGSMCodec();
    private static native byte[] encodeGSM(byte[] sample);
    private static native byte[] decodeGSM(byte[] data, int len);

    public static void closeUdp(int handle) {
        closeudp(handle);
    }

    public static void sendUdp(int handle, byte[] data, int len, String address, int port) {
        sendudp1(handle, data, len, address, port);
    }

    public static int openUdpServer(int port) {
        return openudpserver(port);
    }

    public static byte[] receiveUdp(int handle) {
        return rcvudp(handle);
    }

    public static byte[] encodeFrame(byte[] samples, int len) {
        return encode(samples, len);
    }

    public static short[] encodeG711(short[] data, int len) {
        return encodeg711(data, len);
    }

    public static short[] decodeG711(short[] sample, int offset, int len) {
        return decodeg711(sample, offset, len);
    }

    public static byte[] encodeGsm(byte[] sample) {
        return encodeGSM(sample);
    }

    public static byte[] decodeFrame(byte[] data, int offset, int len) {
        return decode(data, offset, len);
    }

    public static byte[] decodeGsm(byte[] data, int len) {
        return decodeGSM(data, len);
    }

    /**
     * Does nothing when the library failed to load. Otherwise it passes 8000 as sampleRate and 800
     * as filterLength, along with the caller's frame size.
     */
    public final void openStream(final int frameSize) {
        if (loaded) {
            open(8000, frameSize, 800);
        }
    }

    /**
     * Arguments are forwarded by position, so code maps to maxReceived, params to batteryLow,
     * codec to mutedVolume, timestamp to radioConnected, mode to deviceType, ts to seed and extra
     * to netType.
     */
    public static String createAuth(final int code, final int params,
                                    final int codec, final int timestamp, final int mode,
                                    final long ts, final int extra) {
        return getauth(code, params, codec, timestamp, mode, ts,
                extra);
    }

    public final short[] processAudio(final short[] mic,
                                      final short[] speaker, final int length) {
        return process(mic, speaker, length);
    }

    private native void open(int sampleRate, int frameSize, int filterLength);
}
