package com.welrarel.sip;

import static org.junit.Assert.assertEquals;

import com.welrarel.audio.AudioCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDP read: where the peer wants its call audio. */
@RunWith(RobolectricTestRunner.class)
public class SdpReadTest {

    @Test
    public void takesConnectionHostAudioPortAndCodecOfPeerSdp() {
        CallSession call = new CallSession(RuntimeEnvironment.getApplication(), "127.0.0.1", 5060, null, null);

        // the audio line's own c= line wins over the session's; its first payload type with a mode is the codec
        AudioCodec.setMode(97);
        call.setRemoteSdp("v=0\r\no=- 1 1 IN IP4 localhost\r\ns=-\r\nc=IN IP4 localhost\r\nt=0 0\r\n"
                + "m=audio 40000 RTP/AVP 8 3 0 101\r\nc=IN IP4 127.0.0.1\r\na=rtpmap:3 GSM/8000\r\n");
        assertEquals("127.0.0.1", call.getRemoteRtpHost());
        assertEquals(40000, call.getRemoteRtpPort());
        assertEquals(3, AudioCodec.getMode());

        // no payload type with a mode: the codec stays
        call.setRemoteSdp("c=IN IP4 127.0.0.1\r\nm=audio 40004 RTP/AVP 8 101\r\n");
        assertEquals(3, AudioCodec.getMode());

        // no audio line: no RTP port, and nothing left from the last call
        call.setRemoteSdp("v=0\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 40002 RTP/AVP 96\r\n");
        assertEquals(-1, call.getRemoteRtpPort());
    }
}
