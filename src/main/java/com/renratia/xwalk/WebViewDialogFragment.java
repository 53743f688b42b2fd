package com.renratia.xwalk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renratia.crosspromo.PromoWebViewJavascriptInterface;

import org.xwalk.core.XWalkView;

/**
 * The dialog that shows a WebView's page, with its bridge where it has one. Pausing the activity
 * closes it while ShouldCloseWebViewOnPause is true, that is until the page calls
 * homeButtonIsAvailable. Closed by a pause or the back key, it tells Unity that the page
 * disappeared; the bridge's closeWebView sends that message itself.
 */
public class WebViewDialogFragment extends DialogFragment {
    public static boolean ShouldCloseWebViewOnPause = true;

    private WebView webView;
    private String url;

    void setPage(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        XWalkView view = new XWalkView(getActivity());
        PromoWebViewJavascriptInterface javascriptInterface = webView.getWebViewJavascriptInterface();
        if (javascriptInterface != null) {
            view.addJavascriptInterface(javascriptInterface, javascriptInterface.getInterfaceName());
        }
        view.loadUrl(url);
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog that is being dismissed passes through onPause too, and is told of elsewhere.
        if (ShouldCloseWebViewOnPause && !isRemoving()) {
            dismiss();
            webView.didDisappear();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        webView.didDisappear();
    }
}
