/*
 * Adds two helpers that lock or unlock screen rotation by setting the hosting activity's requested
 * orientation to follow or ignore the orientation sensor.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.content.pm.ActivityInfo;

import com.ixvano.activityMixins.MixinFragment;

public class BaseFragment extends MixinFragment
{
	public void enableScreenRotation()
	{
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public void disableScreenRotation()
	{
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

}
