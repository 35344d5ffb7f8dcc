/*
 * Registers the application instance as a process-wide static context when the app is created, and
 * reads the installed package's version name into a static field. The version name is left empty
 * when the package lookup fails.
 */
package com.welrarel.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WelrarelApplication extends Application {

	private boolean initialized;
	/**
	 * Holds the application once onCreate has run and is null before that. It is set back to null
	 * in finalize.
	 */
	private static Context appContext = null;

	public static String versionName = "";

	public final boolean isInitialized() {
		return initialized;
	}

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		appContext = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialized = true;
		appContext = this;

		// A null package manager skips the lookup and leaves versionName at its initial empty
		// string.
		PackageManager pm = getPackageManager();

		if (pm != null) {
			PackageInfo info;
			try {
				info = pm.getPackageInfo(getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "";
			}
		}
	}
}
