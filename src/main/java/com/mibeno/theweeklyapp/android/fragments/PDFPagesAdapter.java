/*
 * Shows a horizontal strip of page previews for one issue, with a number under each preview and an
 * indicator on the current page. The adapter implements ListAdapter directly and keeps its own
 * list of observers; setIssue and setCurrentPageNumber notify those observers only when the value
 * really changes. Each row view carries an EntryController in a view tag. The controller listens
 * to the row's Page and redraws the row whenever that page reports a change. A click on a preview
 * or its number goes to the Delegate, which does nothing until setDelegate is called.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.mibeno.theweeklyapp.android.model.Page;

import java.io.File;
import java.util.ArrayList;

public class PDFPagesAdapter implements ListAdapter {
	
	/**
	 * Default delegate so that EntryController.onClick can call delegate without a null check
	 * before setDelegate is called.
	 */
	private static final class EmptyDelegate implements Delegate {
		@Override
		public void pageOpenRequest(Page page) {
			// do nothing
		}
	}
	
	public interface Delegate {
		public void pageOpenRequest(Page page);
	}

	private LayoutInflater layoutInflater;
	private Issue issue;
	private Delegate delegate;
	/**
	 * Observers registered by the list view; notifyDataSetChanged calls each one in order of
	 * registration.
	 */
	private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	/**
	 * Compared with Page.getNumber(), so it is one-based; while it is 0, no row shows the
	 * indicator.
	 */
	private int currentPageNumber;

	public PDFPagesAdapter(LayoutInflater layoutInflater) {
		super();
		this.layoutInflater = layoutInflater;
		this.delegate = new EmptyDelegate();
		this.observers = new ArrayList<DataSetObserver>();
		// Starts with an empty Issue so getCount and getItem work before setIssue supplies real
		// pages.
		this.issue = new Issue();
	}

	@Override
	public int getCount() {
		return issue.getPages().size();
	}

	@Override
	public Page getItem(int position) {
		return issue.getPages().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which hasStableIds declares stable; they stay valid only while the
		// issue's page list keeps its order.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		EntryController controller;
		// A new row gets its controller stored under a tag id; a recycled row reuses the
		// controller already stored there.
		if (convertView == null) {
			result = layoutInflater.inflate(R.layout.pdf_page_preview_entry,
					null);
			controller = new EntryController();
			result.setTag(R.id.indexlist_item_controller, controller);
		} else {
			result = convertView;
			controller = (EntryController) convertView
					.getTag(R.id.indexlist_item_controller);
		}
		Page item = getItem(position);
		int leftPaddingPx=0;
		// Padding goes on position 0 and every odd position, for example 0, 1, 3 and 5. Position 0
		// needs its own check because (0 - 1) % 2 is -1 in Java. At density 2.0 the padding is
		// (int)(10 * 2.0 + 0.5) = 20 px.
		if(position==0 || (position -1)%2==0){
			float scale = result.getContext().getResources().getDisplayMetrics().density;
			leftPaddingPx = (int) (10 * scale + 0.5f);
		}
		result.setPadding(leftPaddingPx, 0, 0, 0);
		// set must run before updateView, because updateView reads root and page from the
		// controller.
		controller.set(result, item);
		controller.updateView();
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	public void notifyDataSetChanged() {
		for (DataSetObserver o : observers) {
			o.onChanged();
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	private class EntryController implements View.OnClickListener,
			ModelObject.ChangeListener {
		View root;
		Page page;

		private void set(View pdfPreview, Page page) {
			this.root = pdfPreview;
			// A recycled row must stop listening to its previous page; otherwise a change on that
			// page would redraw a row that now shows a different page.
			if (this.page != null) {
				this.page.removeChangeListener(this);
			}
			this.page = page;
			page.addChangeListener(this);
		}

		private View findViewById(int childId) {
			return root.findViewById(childId);
		}

		public void updateView() {
			Context context = root.getContext();

			TextView titleView = (TextView) findViewById(R.id.page_title);
			titleView.setText(String.valueOf(page.getNumber()));
			ImageView previewImageView = (ImageView) findViewById(R.id.page_preview_image);
			View indicatorView = findViewById(R.id.page_indicator);
			
			// Redrawn on every notifyDataSetChanged, so a call to setCurrentPageNumber moves the
			// indicator.
			if (page.getNumber() == currentPageNumber ) {
				indicatorView.setVisibility(View.VISIBLE);
			} else {
				indicatorView.setVisibility(View.INVISIBLE);
			}

			Bitmap bm = null;
			if (page.isThumbDownloaded()) {
				File thumb = page.getThumbFile();
				if (thumb != null) {
					bm = BitmapFactory.decodeFile(thumb.getAbsolutePath());
				}
				// The thumbnail is flagged as downloaded but has no file or cannot be decoded, so
				// its state is reset. The row then falls through to a new download request and
				// shows the placeholder image.
				if (bm == null) {
					page.resetThumbOnError(context);
				}
			}
			if (bm != null) {
				previewImageView.setImageBitmap(bm);
			} else {
				tryToLoadThumb();
				previewImageView.setImageResource(R.drawable.pdf_empty_paper);
			}
			previewImageView.setOnClickListener(this);
			titleView.setOnClickListener(this);
		}

		private void tryToLoadThumb() {
			try {
				// Passes the page number as the third argument with 0 as the second, whereas the
				// viewer passes a page number second and 0 third to fetch page PDFs. An
				// IllegalArgumentException from the job is only logged, so the row keeps its
				// placeholder.
				JobMaster.getInstance().startIssueDownloadIfNecessary(issue, 0,
						page.getNumber());
			} catch (IllegalArgumentException e) {
				Log.e("Pages", "Load", e);
			}
		}

		@Override
		public void onModelChange(ModelObject object) {
			if (object == page) {
				this.updateView();
			} else {
				Log.w("Pages", "Unexpected Model change (" + object
						+ " instead of " + page + ")");
			}
		}

		@Override
		public void onClick(View v) {
			delegate.pageOpenRequest(page);
		}

	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public void setIssue(Issue issue) {
		// Compares by identity, so passing the same Issue again causes no redraw.
		if (issue != this.issue) {
			this.issue = issue;
			this.notifyDataSetChanged();
		}
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		if (currentPageNumber != this.currentPageNumber){
			this.currentPageNumber = currentPageNumber;
			this.notifyDataSetChanged();
		}
	}
}
