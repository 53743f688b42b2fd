/*
 * Stand-in for Mixpanel's Android SDK (com.mixpanel.android.mpmetrics.MixpanelAPI), which would
 * send to Mixpanel's server by itself. One instance a project token; it keeps tracked events until
 * a flush, and a flush logs what it would send and clears them.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
	private static final String TAG = "MixpanelAPI";
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final String token;
	private final List<JSONObject> events = new ArrayList<JSONObject>();

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI(token);
			instances.put(token, instance);
		}
		return instance;
	}

	public synchronized void track(String eventName, JSONObject properties) {
		try {
			JSONObject sent = new JSONObject(properties == null ? "{}" : properties.toString());
			sent.put("token", token);
			events.add(new JSONObject().put("event", eventName).put("properties", sent));
		} catch (JSONException e) {
			Log.e(TAG, "Event " + eventName + " not tracked.", e);
		}
	}

	public synchronized void flush() {
		for (JSONObject event : events) {
			Log.i(TAG, "send " + event);
		}
		events.clear();
	}
}
