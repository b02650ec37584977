package com.mibeno.theweeklyapp.android.views;

import android.content.Context;
import android.view.View;

/**
 * Debug overlay for the page frames; declared by the viewer but never used (its DEBUG flag is off).
 */
public class DebugFrameView extends View
{
	public DebugFrameView(Context context)
	{
		super(context);
	}
}
