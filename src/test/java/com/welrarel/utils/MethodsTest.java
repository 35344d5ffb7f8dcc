/*
 * Tests three Methods helpers: contact lookup through ContactsStandIn, formatting of a millisecond
 * count as a clock string, and a round trip of a Bitmap through its text encoding.
 */
package com.welrarel.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MethodsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void contactLookupNamesAKnownNumberOnly() {
		// With no contact set the lookup cursor is empty, and the result's name is Unknown.
		ContactsStandIn.install(null);
		assertEquals("Unknown", Methods.lookupContact(app, "555").getName());
		ContactsStandIn.install("Ann");
		assertEquals("Ann", Methods.lookupContact(app, "555").getName());
	}

	@Test
	public void formatDurationShowsMinutesAndSecondsAndHoursWhenAny() {
		// Input is milliseconds: 999 ms is under a second and gives 00:00; 65000 ms is 65 s,
		// giving 01:05; 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so hours are shown.
		assertEquals("00:00", Methods.formatDuration("999").toString());
		assertEquals("01:05", Methods.formatDuration("65000").toString());
		assertEquals("01:02:05", Methods.formatDuration("3725000").toString());
	}

	@Test
	public void bitmapSurvivesItsTextForm() {
		// Only the width and height are compared after the round trip, not the pixels.
		Bitmap b = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		Bitmap back = Methods.decodeBitmap(Methods.encodeBitmap(b));
		assertEquals(6, back.getWidth());
		assertEquals(4, back.getHeight());
	}
}
