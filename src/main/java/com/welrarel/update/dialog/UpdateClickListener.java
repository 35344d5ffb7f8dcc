/*
 * Handles the update dialog's update button: it opens the app's store page through an ACTION_VIEW
 * intent and then cancels the dialog.
 */
package com.welrarel.update.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the application's page in the store.
 */
final class UpdateClickListener implements DialogInterface.OnClickListener {
	final Context context;

	UpdateClickListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		// The details URI is built from getPackageName(), so it follows whatever package the app
		// is installed under.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ context.getPackageName()));
		context.startActivity(intent);
		dialog.cancel();
	}
}
