/*
 * Receiver thread for the encrypted session. It reads datagrams from the session's native UDP
 * handle, decrypts them, and routes each one by the type in its header to the RTP worker, the SIP
 * worker or the balance callback. It reads the session's fields directly and runs until the
 * session is stopped or its handle is reset below 0.
 */
package com.welrarel.transport;

import com.welrarel.utils.StringUtils;

import java.util.Arrays;

final class EncryptedReceiverThread extends Thread {

    final EncryptedSipSession session;

    EncryptedReceiverThread(final EncryptedSipSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Runs at audio thread priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        Thread.currentThread().setName("EncryptedSipReceiverThread");

        while (!session.stopped && session.nativeHandle >= 0) {

            try {

                byte[] data = session.audio.receiveUdp(session.nativeHandle);

                if (data != null) {

                    // The last two bytes of every datagram are dropped before any other
                    // processing.
                    byte[] adjustedData = Arrays.copyOfRange(data, 0,
                            data.length - 2);

                    // Payloads of 16 bytes or less go to onNotice as they are, without decryption.
                    if (adjustedData.length <= 16) {

                        session.listener.onNotice(adjustedData, adjustedData.length);

                    } else {

                        // Only the largest multiple of 16 is decrypted. For example, 45 bytes
                        // splits into 32 decrypted bytes and a 13-byte tail.
                        int splitPos = (adjustedData.length / 16) * 16;

                        data = Arrays.copyOfRange(adjustedData, 0, splitPos);

                        byte[] decData = session.decrypt(data, data.length);

                        if (decData == null || decData.length < 2) {
                            continue;
                        }

                        // The first two decrypted bytes form a big-endian header: the top 4 bits
                        // are the type and the low 12 bits the payload length. For example, 0x60
                        // 0x2A gives type 6 and length 42.
                        int headerInt = (decData[0] & 0xFF) * 256
                                + (decData[1] & 0xFF);

                        int length = headerInt & 0xFFF;

                        // Type 6 is media. When a tail exists, the payload is the decrypted bytes
                        // after the header followed by tail bytes XORed with keyBytes. The key is
                        // indexed by each byte's position in the whole datagram, modulo the key
                        // length.
                        if (((headerInt & 0xf000) >> 12) == 6) {

                            if (splitPos < adjustedData.length) {
                                byte[] tmpBuffer = new byte[length];

                                int source = Math.min(decData.length, length), destination = 0;
                                for (int s = 2; s < source && destination < length; s++) {

                                    tmpBuffer[destination] = decData[s];
                                    destination++;

                                }

                                // Tail reading stops at the header's length plus 2 or at the data
                                // end, and the total copied never exceeds length.
                                final int end = Math.min(length + 2, adjustedData.length);
                                for (int s = splitPos; s < end && destination < length; s++) {

                                    int keyIndex = s % session.keyBytes.length;
                                    tmpBuffer[destination] = (byte) (adjustedData[s] ^ session.keyBytes[keyIndex]);
                                    destination++;

                                }

                                session.rtpWorker.add(tmpBuffer);
                            } else {

                                // With no tail, the payload is the length bytes after the header.
                                session.rtpWorker.add(StringUtils.copyRange(decData, 2, length + 2));
                            }

                            // Wakes the RTP worker from its idle sleep so the packet is delivered
                            // promptly.
                            session.rtpWorker.interruptWorker();
                        } else if (((headerInt & 0xf000) >> 12) == 1) {

                            // Type 1 is SIP signalling, queued for SipWorker. Any type other than
                            // 1, 6 and 8 is ignored.
                            session.sipWorker.add(StringUtils.copyRange(decData, 2, length + 2));
                            session.sipWorker.interruptWorker();
                        } else if (((headerInt & 0xf000) >> 12) == 8) {
                            // Type 8 carries balance data, delivered straight to the listener on
                            // this thread.
                            byte[] value = StringUtils.copyRange(decData, 2, length + 2);

                            session.listener.onBalance(value, value.length);
                        }
                    }
                }

            } catch (Exception e) {
            }

        }

    }
}
