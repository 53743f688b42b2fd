package com.renratia.plugin;

import android.app.Activity;

public class AndroidDeviceInfo {

	/**
	 * The package of the store that installed this app, or null when there is none.
	 */
	public static String getAppStoreName(Activity activity) {
		try {
			return activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
