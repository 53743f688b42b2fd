/*
 * Receives an activity's result callback together with the activity that got it.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

public interface ActivityObserver {
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
