/*
 * Draws a centred row of total dots in onDraw, with the dot at index current white and the others
 * gray.
 */
package com.mibeno.theweeklyapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per item, with the current one (0-based) marked.
 */
public class PageIndicator extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int total;
	private int current;

	public PageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setTotal(int total)
	{
		this.total = total;
		invalidate();
	}

	public void setCurrent(int current)
	{
		this.current = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float radius = getHeight() / 4f;
		float step = radius * 3;
		// Centres the row. Example: width 200, height 20 and 3 dots give radius 5, step 15 and
		// centres at 85, 100 and 115. A current outside 0..total-1 leaves every dot gray.
		float x = (getWidth() - step * (total - 1)) / 2;
		for (int i = 0; i < total; i++)
		{
			paint.setColor(i == current ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
