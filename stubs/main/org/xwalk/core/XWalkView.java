/*
 * Stand-in for the Crosswalk web runtime's view (org.xwalk.core.XWalkView): hands on to the
 * platform's android.webkit.WebView, with JavaScript on so that pages reach their bridge.
 */
package org.xwalk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

public class XWalkView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public XWalkView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
