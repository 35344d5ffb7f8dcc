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

    private static Integer compareVersions(String oldVersion1, String newVersion2) {
        Integer result = 0;
        try {
            String[] oldVersion = oldVersion1.split("\\.");
            String[] newVersion = newVersion2.split("\\.");

            int i = 0;
            for (i = 0; (i < oldVersion.length) && (i < newVersion.length) && (oldVersion[i].equals(newVersion[i])); i++) {
                /*
                 * Goes to the next part of the version
                 */
            }

            if ((i < oldVersion.length) && (i < newVersion.length)) {
                result = Integer.signum(Integer.valueOf(oldVersion[i]).compareTo(Integer.valueOf(newVersion[i])));
            } else {
                result = Integer.signum(oldVersion.length - newVersion.length);
            }

        } catch (final NumberFormatException e) {
            // do nothing
        }

        return result;
    }
}
