/*
 * Gesture callbacks for a fragment where only a fling counts. A fling that is mostly horizontal,
 * longer than 50 pixels and faster than 100 pixels per second calls one of two abstract hooks. All
 * other gestures return false or do nothing.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Fragment that turns a horizontal fling into onSwipeRight (finger moves right to left) or onSwipeLeft.
 */
public abstract class BaseSwipeFragment extends BaseFragment implements GestureDetector.OnGestureListener
{
	private static final float SWIPE_MIN_DISTANCE = 50;
	private static final float SWIPE_MIN_VELOCITY = 100;

	protected abstract void onSwipeLeft();

	protected abstract void onSwipeRight();

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// For example, dx -120, dy 30 and velocityX -800 pass all three checks, and since dx is
		// negative this calls onSwipeRight.
		if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY)
		{
			if (dx < 0)
			{
				onSwipeRight();
			}
			else
			{
				onSwipeLeft();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}
}
