/*
 * Decides whether a version string from the web is newer than the installed app's versionName by
 * comparing their dot-separated numeric parts.
 */
package com.welrarel.update;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class VersionChecker {

    /**
     * @param activity
     *            {@link Activity} whose installed version is compared
     * @param webVersionName
     *            {@link String}
     * @return true boolean value as implication of situation whether update is
     *         needed or not.
     */
    public static boolean isUpdateNeeded(Activity activity, String webVersionName) {
        String localVersionName = null;
        try {
            localVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        boolean updateNeeded = false;
        if (!localVersionName.equals(webVersionName)) {
            updateNeeded = compareVersions(webVersionName, localVersionName) > 0;
        }
        return updateNeeded;
    }

    /**
     * Skips equal leading parts, then compares the first differing parts as integers; if one
     * version runs out first, the longer one wins. 1.2.10 vs 1.2.9 gives 1, and 1.2 vs 1.2.0 gives
     * -1. A non-numeric part makes the result 0.
     */
    private static Integer compareVersions(String firstVersion, String secondVersion) {
        Integer result = 0;
        try {
            String[] first = firstVersion.split("\\.");
            String[] second = secondVersion.split("\\.");

            int i = 0;
            for (i = 0; (i < first.length) && (i < second.length) && (first[i].equals(second[i])); i++) {
                /*
                 * Goes to the next part of the version
                 */
            }

            if ((i < first.length) && (i < second.length)) {
                result = Integer.signum(Integer.valueOf(first[i]).compareTo(Integer.valueOf(second[i])));
            } else {
                result = Integer.signum(first.length - second.length);
            }

        } catch (final NumberFormatException e) {
            // do nothing
        }

        return result;
    }
}
