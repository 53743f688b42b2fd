package com.renratia.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Hands events to Mixpanel's SDK for the running Unity activity, under the project token that the
 * manifest's MIXPANEL_TOKEN meta-data names.
 */
public class Mixpanel {

	public static void trackEvent(String eventName) {
		trackEventWithPropertiesJSONObject(eventName, null);
	}

	public static void trackEventWithPropertiesJSONObject(String eventName, JSONObject properties) {
		getInstance().track(eventName, properties);
	}

	static MixpanelAPI getInstance() {
		Activity activity = UnityPlayer.currentActivity;
		try {
			String token = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("MIXPANEL_TOKEN");
			return MixpanelAPI.getInstance(activity, token);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
