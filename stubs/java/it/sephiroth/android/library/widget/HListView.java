/*
 * Stand-in for HListView (it.sephiroth.android.library.widget), a horizontal ListView library that no registry here
 * serves: a horizontal scroll view laying out all of its ListAdapter's views in one row. It rebuilds the row when the
 * adapter reports a change (handing the old item views back as convert views) and scrolls to show a position.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends HorizontalScrollView {
    private final LinearLayout row;
    private ListAdapter adapter;
    private int pendingPosition = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    /** Scrolls as little as needed for the item at position to be shown (after the next layout if one is due). */
    public void smoothScrollToPosition(int position) {
        if (position < 0 || position >= row.getChildCount()) {
            return;
        }
        if (getWidth() == 0 || isLayoutRequested()) {
            pendingPosition = position;
        } else {
            smoothScrollTo(getScrollXToShow(row.getChildAt(position)), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition >= 0 && pendingPosition < row.getChildCount()) {
            scrollTo(getScrollXToShow(row.getChildAt(pendingPosition)), 0);
        }
        pendingPosition = -1;
    }

    private int getScrollXToShow(View child) {
        if (child.getLeft() < getScrollX()) {
            return child.getLeft();
        }
        if (child.getRight() > getScrollX() + getWidth()) {
            return child.getRight() - getWidth();
        }
        return getScrollX();
    }

    private void rebuild() {
        List<View> views = new ArrayList<View>();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View convertView = i < row.getChildCount() ? row.getChildAt(i) : null;
            views.add(adapter.getView(i, convertView, row));
        }
        row.removeAllViews();
        for (View view : views) {
            row.addView(view);
        }
    }
}
