/*
 * Checks that running StartDialer, with dialer settings given as system properties and a
 * LicenceStandIn started, leaves the text expired in the dialer screen's auth_error_text view.
 */
package com.welrarel.start;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.welrarel.LicenceStandIn;
import com.welrarel.bdcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartDialerTest {
    @Test
    public void startShowsTheLicenceRefusalOnTheDialerScreen() throws Exception {
        System.setProperty("dialer.operator", "1234");
        System.setProperty("dialer.user", "alice");
        System.setProperty("dialer.password", "secret");
        System.setProperty("dialer.seconds", "4");
        LicenceStandIn standIn = LicenceStandIn.start();
        StartDialer start = new StartDialer();
        // The finally block stops the LicenceStandIn even when run throws, so it is never left
        // running; the view is read only after that.
        try {
            start.run();
        } finally {
            standIn.stop();
        }
        assertEquals("expired", ((TextView) start.dialer.findViewById(R.id.auth_error_text)).getText().toString());
    }
}
