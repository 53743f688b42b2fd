/*
 * Fills the screen with an empty RelativeLayout and hands it to CountDownView.add2Layout, which
 * per StartActivityTest shows a three-second countdown that a tap cuts short.
 */
package com.renratia.blocks.n9.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.renratia.blocks.n9.view.CountDownView;

/**
 * The splash: a countdown that opens the PSTART activity.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		CountDownView.add2Layout(this, layout);
	}
}
