/*
 * Help dialog that records an analytics event each time its view is created and otherwise supplies
 * only its title string and layout to the base dialog fragment.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;

public class HowtoDialog extends BaseDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FifaAnalytics.trackHelp();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected int getTitleID() {
        return R.string.how_to_title;
    }

    protected int getLayoutID() {
        return R.layout.dialog_howto;
    }
}
