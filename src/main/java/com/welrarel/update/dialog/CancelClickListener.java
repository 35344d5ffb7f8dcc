package com.welrarel.update.dialog;

import android.content.DialogInterface;

/**
 * Closes the dialog by cancelling it when its button is clicked.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		
		dialog.cancel();
	}
}
