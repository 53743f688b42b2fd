package com.renratia.utils;

import android.app.Activity;
import android.content.res.Configuration;

public class ViewUtil {

	/**
	 * The current screen orientation and display rotation as text, e.g. "landscape, 90 degrees".
	 */
	public static String getScreenOrientationLog(Activity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;
		String name = orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
				: orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined";
		return name + ", " + activity.getWindowManager().getDefaultDisplay().getRotation() * 90 + " degrees";
	}
}
