/*
 * Logs, at debug level, each URL the web view is about to navigate to, then leaves the loading
 * decision to the default WebViewClient behaviour.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient
{

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d("CustomWebViewClient", url);
        return super.shouldOverrideUrlLoading(view, url);
    }

}
