/*
 * A WebView that is given a WebViewClient when it is built, so that client handles its page loads;
 * it adds no other behaviour.
 */
package com.calnodor.speech.translator.Widget;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that loads pages through the given WebViewClient instead of handing links to another
 * app.
 */
public class SafeWebView extends WebView {
    public SafeWebView(Context context, WebViewClient client) {
        super(context);
        setWebViewClient(client);
    }
}
