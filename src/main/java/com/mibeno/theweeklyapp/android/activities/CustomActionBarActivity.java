/*
 * Base activity that replaces the support action bar title with an inflated custom view, centered
 * and wrapping its content. Subclasses change the bar through the overridable hooks for layout,
 * background, back button and view creation, and reach the inflated view through getActionBarView.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibeno.theweeklyapp.android.R;

public class CustomActionBarActivity extends ActionBarActivity
{
    private View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs inside super.onCreate of any subclass, so overridden hooks are called before the
        // subclass's own onCreate body continues and must not rely on fields it sets later.
        setupActionBar();
    }

    /**
     * Setup a custom actionbar
     */
    private void setupActionBar()
    {
        ActionBar ab = getSupportActionBar();
        /*
         * Add a custom actionbar view
         */
        actionBarView = createActionBarCustomView();
        // Inflating with a null parent drops the XML root's layout params, so these WRAP_CONTENT,
        // centered params decide the view's size and placement.
        ab.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        ab.setDisplayHomeAsUpEnabled(shouldShowBackButton());

        ab.setBackgroundDrawable(getResources().getDrawable(getBarBackground()));
    }

    protected boolean shouldShowBackButton()
    {
        return true;
    }

    protected View getActionBarView()
    {
        return actionBarView;
    }

    /**
     * Create the actionbar custom layout
     */
    protected View createActionBarCustomView()
    {
        // Get the inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate your layout
        View v = inflater.inflate(getActionBarLayout(), null);
        return v;
    }

    protected int getActionBarLayout()
    {
        return R.layout.ab_default;
    }

    protected int getBarBackground()
    {
        return R.drawable.actionbar_background;
    }
}
