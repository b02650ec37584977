/*
 * Stands in for the app's view over the Radaee PDF renderer. The renderer itself is not rebuilt: this view draws a
 * plain white page showing its page number (and "…" when that page's PDF file is absent) instead of the PDF content.
 * It shows one page, reports a tap in page points (a page is 595 x 842 points, origin top-left) and a horizontal
 * fling to the next or previous page to its PDFDelegate.
 */
package com.mibeno.theweeklyapp.android.radaepdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.reader.PDFDelegate;

import java.util.Map;

public class PagePDFView extends View
{
	private static final float PAGE_WIDTH = 595;
	private static final float PAGE_HEIGHT = 842;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private Map<Integer, String> paths;
	private PDFDelegate delegate;
	private int pageIndex;

	public PagePDFView(Context context, Map<Integer, String> paths)
	{
		super(context);
		this.paths = paths;
		paint.setTextAlign(Paint.Align.CENTER);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				float scale = getScale();
				delegate.onPDFClick((e.getX() - (getWidth() - PAGE_WIDTH * scale) / 2) / scale,
						(e.getY() - (getHeight() - PAGE_HEIGHT * scale) / 2) / scale, pageIndex);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				float dx = e2.getX() - e1.getX();
				int next = dx < 0 ? pageIndex + 1 : pageIndex - 1;
				if (Math.abs(dx) <= Math.abs(e2.getY() - e1.getY()) || next < 0 || next >= getPageCount())
				{
					return false;
				}
				gotoPage(next);
				delegate.onPageChanged(next);
				return true;
			}
		});
	}

	public void setDelegate(PDFDelegate delegate)
	{
		this.delegate = delegate;
	}

	/** Shows the page; the caller already knows, so the delegate is not told. */
	public void gotoPage(int pageIndex)
	{
		this.pageIndex = pageIndex;
		invalidate();
	}

	public void update(Map<Integer, String> paths)
	{
		this.paths = paths;
		invalidate();
	}

	/** The highest page number with a PDF file: flings stay within the pages the issue is known to have. */
	private int getPageCount()
	{
		int count = 0;
		for (int number : paths.keySet())
		{
			count = Math.max(count, number);
		}
		return count;
	}

	private float getScale()
	{
		return Math.min(getWidth() / PAGE_WIDTH, getHeight() / PAGE_HEIGHT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float scale = getScale();
		float left = (getWidth() - PAGE_WIDTH * scale) / 2;
		float top = (getHeight() - PAGE_HEIGHT * scale) / 2;
		canvas.drawColor(Color.LTGRAY);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, left + PAGE_WIDTH * scale, top + PAGE_HEIGHT * scale, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(60 * scale);
		String text = Integer.toString(pageIndex + 1);
		if (paths.get(pageIndex + 1) == null)
		{
			text += " …";
		}
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, paint);
	}
}
