/*
 * The two things a media session needs from its call: a transport and a hook for when audio
 * starts.
 */
package com.welrarel.sip;

import com.welrarel.transport.PortHoppingSender;

/**
 * What a media session asks of the call it belongs to.
 */
public interface MediaConfig {
    PortHoppingSender getTransport();

    void onAudioStart();
}
