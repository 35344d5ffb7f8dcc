/*
 * Shows an alert about an available update, naming the app by its label. Ok goes to
 * UpdateClickListener with the context, Later only cancels, and No, thanks goes to
 * DontShowAgainClickListener with the given version. Errors while building or showing the dialog
 * are printed rather than thrown.
 */
package com.welrarel.update.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.welrarel.update.state.UpdateStatus;

public final class UpdateDialog {
	
	public UpdateDialog() {}

	
    public static void show(final Context context, final UpdateStatus status, final String version, final int resIconId) {
        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Stays null if the package lookup fails, in which case string concatenation puts the
            // text "null" into the message.
            String applicationName = null;
            try {
                applicationName = (String) context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            } catch (PackageManager.NameNotFoundException e) {
            }

             builder.setTitle("New update found")
                     .setMessage(
                                     "Check out the new update for " + applicationName
                                     + "!\nAvailable now on Google play"
                                    ).setCancelable(
                                     true)
                     .setPositiveButton(
                             "Ok",
                             new UpdateClickListener(context))
                     .setNeutralButton(
                       		  "Later", new CancelClickListener())
                             .setNegativeButton(
                      				 "No, thanks",
                        new DontShowAgainClickListener(context, version));
            
            // Zero means no icon, so the builder's default is kept.
            if (resIconId != 0) {
                builder.setIcon(resIconId);
            }

            final AlertDialog alert = builder.create();
            alert.show();
            
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
