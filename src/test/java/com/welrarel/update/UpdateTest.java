/*
 * Tests VersionChecker's comparison of a store version with the app's versionName, and the three
 * buttons of UpdateDialog. Each click shows a fresh dialog for version 1.1, presses one button and
 * checks the effect. The effects are starting the store activity, leaving the preferences
 * untouched, or storing a per-version refusal flag.
 */
package com.welrarel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welrarel.update.dialog.UpdateDialog;
import com.welrarel.update.state.UpdateStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * A fully set-up Activity is needed both to show dialogs and to record started activities and
	 * shared preferences.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void onlyANewerStoreVersionNeedsAnUpdate() {
		// the manifest's versionName is 1.0
		assertTrue(VersionChecker.isUpdateNeeded(activity, "1.1"));
		// 1.0.1 counts as newer than 1.0, while an equal or lower version needs no update.
		assertTrue(VersionChecker.isUpdateNeeded(activity, "1.0.1"));
		assertFalse(VersionChecker.isUpdateNeeded(activity, "1.0"));
		assertFalse(VersionChecker.isUpdateNeeded(activity, "0.9"));
	}

	/**
	 * Shows a new dialog for status AVAILABLE and version 1.1, clicks the given button, then idles
	 * the main looper. The idle lets posted work from the click run, so the dialog is already
	 * dismissed when isShowing is checked.
	 */
	private AlertDialog click(int button) {
		UpdateDialog.show(activity, UpdateStatus.AVAILABLE, "1.1", 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		return dialog;
	}

	@Test
	public void updateDialogOpensTheStoreOrWaitsOrRemembersTheRefusal() {
		// The positive button must start an activity whose data is the store details URI for this
		// app's package.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.welrarel.bdcall",
				shadowOf(activity).getNextStartedActivity().getDataString());
		click(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button only closes the dialog, so no dontShow1.1 key is written to
		// updateChecker.
		assertFalse(activity.getSharedPreferences("updateChecker", 0).contains("dontShow1.1"));
		click(DialogInterface.BUTTON_NEGATIVE);
		// The negative button stores true under dontShow plus the version, so the refusal is kept
		// per version.
		assertTrue(activity.getSharedPreferences("updateChecker", 0).getBoolean("dontShow1.1", false));
	}
}
