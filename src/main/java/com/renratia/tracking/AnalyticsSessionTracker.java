/*
 * Listens to an activity's lifecycle. A resume stamps SystemClock.elapsedRealtime, and the next
 * pause sends a Session event to Mixpanel whose length property is the elapsed time in seconds.
 * Destroy does nothing.
 */
package com.renratia.tracking;

import android.os.SystemClock;

import com.renratia.Logging;
import com.renratia.activity.RenraTiaNativeActivity.LifecycleEventListener;
import com.renratia.plugin.Mixpanel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks each session of an activity, from its resume to its pause, with its length in seconds.
 */
public class AnalyticsSessionTracker implements LifecycleEventListener {
	private static final String TAG = AnalyticsSessionTracker.class.getSimpleName();
	private static final String SESSION_EVENT = "Session";

	/**
	 * Zero until the first resume, so a pause without one reports the time since boot.
	 */
	private long sessionStart;

	public static void init(SessionTrackedActivity activity) {
		activity.addLifecycleEventListener(new AnalyticsSessionTracker());
	}

	@Override
	public void onActivityResume() {
		sessionStart = SystemClock.elapsedRealtime();
	}

	@Override
	public void onActivityPause() {
		try {
			JSONObject properties = new JSONObject();
			// Divides by 1000.0 to keep fractions, e.g. 2500 ms gives 2.5.
			properties.put("length", (SystemClock.elapsedRealtime() - sessionStart) / 1000.0);
			Mixpanel.trackEventWithPropertiesJSONObject(SESSION_EVENT, properties);
		} catch (JSONException e) {
			Logging.logErrorWithException(TAG, "Session not tracked.", e);
		}
	}

	@Override
	public void onActivityDestroy() {
	}
}
