package com.renratia.plugin;

public class Tracker {

	/**
	 * Sends the events that tracking has queued.
	 */
	public static void sendCachedData() {
		Mixpanel.getInstance().flush();
	}
}
