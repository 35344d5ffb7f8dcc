/*
 * Handles the update dialog's "don't show again" button by writing a per-version true flag into
 * the private "updateChecker" preferences and then cancelling the dialog.
 */
package com.welrarel.update.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Remembers that the update dialog should not be shown again for this version.
 */
final class DontShowAgainClickListener implements DialogInterface.OnClickListener {
	final Context context;
	final String version;

	DontShowAgainClickListener(Context context, String version) {
		this.context = context;
		this.version = version;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		SharedPreferences prefs = context.getSharedPreferences("updateChecker", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// The key joins "dontShow" and the version, so version 2.1 gives "dontShow2.1" and the
		// flag covers that version only.
		editor.putBoolean("dontShow" + version, true);
		// commit() writes synchronously, so the flag is stored before the dialog closes.
		editor.commit();
		dialog.cancel();
	}
}
