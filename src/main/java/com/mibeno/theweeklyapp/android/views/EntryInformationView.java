/*
 * Draws an index cell's state icon entirely in onDraw, from the fields its setters store; each
 * setter calls invalidate so the view redraws. Size comes from the view's bounds: the icon is a
 * circle fitted above an optional line of text, and its stroke width scales with the radius. Trash
 * mode overrides the state and draws only the selection circle.
 */
package com.mibeno.theweeklyapp.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * State icon of an index cell: 0 = ready (open), 1 = download, 2 = resume, 3 = pause (busy), 4 = update available.
 * States 2 and 3 show the progress as a ring; states 1 and 4 show the cloud text below the icon. In trash mode it
 * shows an empty circle, or a check mark when selected.
 */
public class EntryInformationView extends View
{
	private static final int COLOR = Color.rgb(0, 90, 160);
	private static final int COLOR_UPDATE = Color.rgb(230, 120, 0);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF oval = new RectF();
	private int state;
	private String cloudText;
	private long max;
	private long progress;
	private boolean trashMode;

	public EntryInformationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
		invalidate();
	}

	public void setCloudText(String cloudText)
	{
		this.cloudText = cloudText;
		invalidate();
	}

	public void setMax(long max)
	{
		this.max = max;
		invalidate();
	}

	public void setProgress(long progress)
	{
		this.progress = progress;
		invalidate();
	}

	public void setTrashMode(boolean trashMode)
	{
		this.trashMode = trashMode;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Text appears only in states 1 and 4, only when text is set, and never in trash mode.
		boolean withText = !trashMode && cloudText != null && (state == 1 || state == 4);
		float textHeight = withText ? paint.getTextSize() * 1.5f : 0;
		// The circle fills 90% of the space left above the text. Example: a 100 x 120 view with
		// text size 24 gives textHeight 36, r = min(100, 84) / 2 * 0.9 = 37.8 and stroke 6.3.
		float r = Math.min(getWidth(), getHeight() - textHeight) / 2 * 0.9f;
		float cx = getWidth() / 2f;
		float cy = (getHeight() - textHeight) / 2;
		float stroke = r / 6;
		paint.setStrokeWidth(stroke);
		// One Path object is reused on every draw, so it must be cleared first or earlier shapes
		// would be drawn again.
		path.reset();

		if (trashMode)
		{
			paint.setColor(COLOR);
			paint.setStyle(isSelected() ? Paint.Style.FILL : Paint.Style.STROKE);
			// The radius is reduced by half the stroke so the stroke's outer edge lands on r.
			canvas.drawCircle(cx, cy, r - stroke / 2, paint);
			if (isSelected())
			{
				// check mark
				path.moveTo(cx - r / 2, cy);
				path.lineTo(cx - r / 8, cy + r / 3);
				path.lineTo(cx + r / 2, cy - r / 3);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);
			}
			return;
		}

		if (state == 0 || state == 4)
		{
			// filled circle: play triangle (open) or down arrow (update)
			paint.setColor(state == 0 ? COLOR : COLOR_UPDATE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, r, paint);
			paint.setColor(Color.WHITE);
			if (state == 0)
			{
				path.moveTo(cx - r / 3, cy - r / 2);
				path.lineTo(cx + r / 2, cy);
				path.lineTo(cx - r / 3, cy + r / 2);
				path.close();
				canvas.drawPath(path, paint);
			}
		}
		else
		{
			// ring: plain for download, with progress for resume and pause
			paint.setColor(state == 1 ? COLOR : Color.LTGRAY);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(cx, cy, r - stroke / 2, paint);
			// max > 0 avoids a division by zero; without it the ring simply stays plain.
			if (state != 1 && max > 0)
			{
				paint.setColor(COLOR);
				oval.set(cx - r + stroke / 2, cy - r + stroke / 2, cx + r - stroke / 2, cy + r - stroke / 2);
				// The sweep starts at the top (-90 degrees) and runs clockwise, and progress above
				// max is clamped to a full circle. Example: progress 25 of max 100 gives 90
				// degrees.
				canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, paint);
			}
			paint.setColor(COLOR);
			paint.setStyle(Paint.Style.FILL);
		}

		if (state == 3)
		{
			// pause bars
			canvas.drawRect(cx - r / 3, cy - r / 3, cx - r / 9, cy + r / 3, paint);
			canvas.drawRect(cx + r / 9, cy - r / 3, cx + r / 3, cy + r / 3, paint);
		}
		else if (state != 0)
		{
			// down arrow (download, resume, update)
			paint.setStyle(Paint.Style.STROKE);
			// In state 4 the paint is still white from the filled circle; in states 1 and 2 it is
			// COLOR from the ring branch.
			canvas.drawLine(cx, cy - r / 2, cx, cy + r / 2, paint);
			path.moveTo(cx - r / 3, cy + r / 6);
			path.lineTo(cx, cy + r / 2);
			path.lineTo(cx + r / 3, cy + r / 6);
			canvas.drawPath(path, paint);
		}

		if (withText)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(state == 4 ? COLOR_UPDATE : COLOR);
			// The baseline sits a third of the text size above the bottom, inside the space
			// reserved by textHeight.
			canvas.drawText(cloudText, cx, getHeight() - paint.getTextSize() / 3, paint);
		}
	}
}
