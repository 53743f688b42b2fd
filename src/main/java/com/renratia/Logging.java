/*
 * Static wrappers that send debug and error messages, with an optional exception, to
 * android.util.Log under the caller's tag.
 */
package com.renratia;

import android.util.Log;

/**
 * The project's log calls, over android.util.Log.
 */
public class Logging {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logErrorWithException(String tag, String message, Exception exception) {
		Log.e(tag, message, exception);
	}
}
