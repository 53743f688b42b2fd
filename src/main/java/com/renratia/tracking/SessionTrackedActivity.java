package com.renratia.tracking;

import com.renratia.activity.RenraTiaNativeActivity.LifecycleEventListener;

/**
 * An activity whose sessions, resume to pause, are tracked.
 */
public interface SessionTrackedActivity {
	public void addLifecycleEventListener(LifecycleEventListener listener);
}
