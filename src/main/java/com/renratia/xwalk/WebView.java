package com.renratia.xwalk;

import android.app.Activity;

import com.renratia.crosspromo.PromoWebViewJavascriptInterface;
import com.renratia.utils.UnityMessenger;

/**
 * A page that the game shows in a dialog over its activity. Subclasses name the dialog's fragment
 * tag and the Unity callbacks, and give the bridge that the page talks to, or null for none.
 */
public abstract class WebView {
    // Unity's receiver of the callbacks, the object that the bridge's closeWebView sends to.
    static final String UNITY_RECEIVER = new PromoWebViewJavascriptInterface().getInterfaceName();

    protected String dialogFragmentTag;
    protected String callbackWillAppear;
    protected String callbackDidDisappear;

    private final Activity activity;
    private WebViewDialogFragment dialogFragment;

    public WebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebViewDialogFragment getDialogFragment() {
        return dialogFragment;
    }

    public abstract PromoWebViewJavascriptInterface getWebViewJavascriptInterface();

    public void show(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogFragment = new WebViewDialogFragment();
                dialogFragment.setPage(WebView.this, url);
                dialogFragment.show(activity.getFragmentManager(), dialogFragmentTag);
                UnityMessenger.sendMessage(UNITY_RECEIVER, callbackWillAppear, "");
            }
        });
    }

    void didDisappear() {
        UnityMessenger.sendMessage(UNITY_RECEIVER, callbackDidDisappear, "");
    }
}
