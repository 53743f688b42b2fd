/*
 * Specializes the shared web view for cross-promotion: the constructor overwrites the inherited
 * dialog tag and Unity callback names with this class's constants, and the interface factory gives
 * the page a PromoWebViewJavascriptInterface bound to this view.
 */
package com.renratia.crosspromo;

import android.app.Activity;

import com.renratia.xwalk.WebView;

public class PromoWebView extends WebView {
    protected static final String DIALOG_FRAGMENT_TAG = "PromoWebViewDialogFragment";
    protected static final String CALLBACK_WILL_APPEAR_METHOD = "InvokeOnPromoWebViewWillAppear";
    protected static final String CALLBACK_DID_DISAPPEAR_METHOD = "InvokeOnPromoWebViewDidDisappear";

    public PromoWebView(Activity activity) {
        super(activity);
        dialogFragmentTag = DIALOG_FRAGMENT_TAG;
        callbackWillAppear = CALLBACK_WILL_APPEAR_METHOD;
        callbackDidDisappear = CALLBACK_DID_DISAPPEAR_METHOD;
    }

    @Override
    public PromoWebViewJavascriptInterface getWebViewJavascriptInterface() {
        // A new interface object is built on each call, each holding this view for activity
        // access.
        return new PromoWebViewJavascriptInterface(this);
    }
}
