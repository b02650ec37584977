/*
 * Shows the about text in a WebView inside the shared dialog frame. The text is a bundled HTML
 * asset chosen by the application's index locale. Opening it also records an analytics event.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.application.LanguageProvider;

public class AboutDialog extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FifaAnalytics.trackAbout();
        View root = super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = (WebView) root.findViewById(R.id.about_content);
        String lang = ((LanguageProvider)getActivity().getApplication()).getIndexLocale();
        webView.loadUrl("file:///android_asset/about_" + lang + ".html");

        return root;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dialog_about;
    }

    @Override
    protected int getTitleID() {
        return R.string.impressum_title;
    }



}
