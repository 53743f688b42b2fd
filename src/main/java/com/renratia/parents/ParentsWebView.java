/*
 * Sets up a web view subclass with its own dialog fragment tag and the names of its will-appear
 * and did-disappear callbacks, and supplies no JavaScript interface.
 */
package com.renratia.parents;

import android.app.Activity;

import com.renratia.crosspromo.PromoWebViewJavascriptInterface;
import com.renratia.xwalk.WebView;

public class ParentsWebView extends WebView {

    protected final static String CALLBACK_WILL_APPEAR_METHOD = "InvokeParentsOnWebViewWillAppear";
    protected final static String CALLBACK_DID_DISAPPEAR_METHOD = "InvokeOnParentsWebViewDidDisappear";
    protected final static String DIALOG_FRAGMENT_TAG = "ParentsWebViewDialogFragment";

    public ParentsWebView(Activity activity) {
        super(activity);
        // These fields are inherited, so they take this view's own values once the super
        // constructor has run.
        dialogFragmentTag = DIALOG_FRAGMENT_TAG;
        callbackWillAppear = CALLBACK_WILL_APPEAR_METHOD;
        callbackDidDisappear = CALLBACK_DID_DISAPPEAR_METHOD;
    }

    @Override
    public PromoWebViewJavascriptInterface getWebViewJavascriptInterface() {
        return null;
    }

}
