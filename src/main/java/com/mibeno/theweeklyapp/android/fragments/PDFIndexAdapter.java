/*
 * Supplies the grid cells for a list of index entries, and reads either the full entry list or the
 * deletion candidates depending on trash mode. Each inflated cell carries a controller stored in
 * its view tag. getView rebinds that controller to the entry at the given position, and the
 * controller redraws the cell whenever that entry reports a model change. The controller derives a
 * numeric state from the entry and its running download job, and shows it in the info view. A tap
 * then either toggles the entry in the shared deletion selection or passes an open, download,
 * pause or reload request to the delegate.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.mibeno.theweeklyapp.android.data.job.IssueJob;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.mibeno.theweeklyapp.android.views.EntryInformationView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PDFIndexAdapter implements ListAdapter
{
	/**
	 * Receives the actions the cell controller decodes from taps, plus every change to the
	 * deletion selection; installed through setDelegate.
	 */
	public interface Delegate
	{
		void indexItemOpenRequest(IndexEntry item);
		void indexItemDownloadStartRequest(IndexEntry item);
		void indexItemDownloadPauseRequest(IndexEntry item);
		void indexItemDeletionCandidateListChanged(Set<IndexEntry> indexEntries);
		void reloadIssueRequest(IndexEntry item);
	}

	/**
	 * No-op delegate installed by the constructor, so controllers can call the delegate without a
	 * null check before setDelegate has run.
	 */
	private static final class EmptyDelegate implements Delegate
	{
		@Override public void indexItemOpenRequest(IndexEntry item) {}
		@Override public void indexItemDownloadStartRequest(IndexEntry item) {}
		@Override public void indexItemDeletionCandidateListChanged(Set<IndexEntry> indexEntries) {}
		@Override public void indexItemDownloadPauseRequest(IndexEntry item) {}
		@Override public void reloadIssueRequest(IndexEntry item) {}
	}

	/**
	 * One controller per inflated cell, reused when the grid recycles the view; it listens to
	 * exactly one entry at a time.
	 */
	private class PDFIndexEntryController implements View.OnClickListener, ModelObject.ChangeListener
	{
		/**
		 * 2^20 bytes, so sizes are shown in binary megabytes.
		 */
		private static final long ONE_MEGABYTE = 1048576;
		View root;
		IndexEntry item;

		/**
		 * Moves the change listener from the previously bound entry to the new one; without the
		 * removal, a recycled cell would keep being redrawn by an entry it no longer shows. The
		 * item passed in must not be null.
		 */
		private void set(View pdfPreview, IndexEntry item) {
			root = pdfPreview;
			if (this.item != null) {
				this.item.removeChangeListener(this);
			}
			this.item = item;
			item.addChangeListener(this);
		}
		
		private View findViewById(int childId)
		{
			return root.findViewById(childId);
		}

		private ImageView getImage()
		{
			return (ImageView) root.findViewById(R.id.issue_preview_image);
		}
		
		/**
		 * States are tried in priority order: update available, then preview ready, then busy,
		 * then partial progress. For example, with no preview, no job and partial progress 5000,
		 * the state is 1 and the file size is shown; with progress 20000 it is 2 (resume).
		 */
		public void updateView()
		{
			IssueJob job = JobMaster.getInstance().getIssueJob(item);
			// A job that exists but is cancelled counts as idle.
			boolean busy = job != null && ! job.isCancelled();
			boolean deleteSelected = deletionSelection.contains(item);
			// 0 = ready, 1 = download, 2 = resume, 3 = pause, 4 = update available
			int state;

			boolean previewReady = item.isPreviewReady();
			boolean updateAvailable = item.isUpdateAvailable();
			
			EntryInformationView info = (EntryInformationView) findViewById(R.id.issue_preview_info);

			if (updateAvailable) {
				state = 4;
				info.setCloudText(info.getContext().getResources().getString(R.string.update_available));
			} else if (previewReady) {
				state = 0;
			} else if (busy) {
				state = 3;
			} else if (item.getPartialContentProgress() > 10000) {
				state = 2;
			} else {
				state = 1;
				float fileSizeInMb = getFileSizeInMBAsFloat();
				info.setCloudText(info.getContext().getResources().getString(R.string.filesize, fileSizeInMb));
				
			}
			info.setTrashMode(trashMode);
			info.setState(state);
			// The selected look only applies in trash mode, even if the entry is still in the set.
			info.setSelected(trashMode && deleteSelected);
			
			TextView sizeText = (TextView) root.findViewById(R.id.issue_size);
			// The size label is filled on every update but is only visible in trash mode.
			String text = info.getContext().getString(R.string.filesize, getFileSizeInMBAsFloat());
			sizeText.setText(text);
			sizeText.setVisibility(trashMode ? View.VISIBLE : View.GONE);		
			
			TextView title = (TextView) root.findViewById(R.id.issue_title);
			title.setText(item.getTitle() + " | ");
			TextView date = (TextView) root.findViewById(R.id.issue_date);
			// The release date is held in seconds; multiplying by the long 1000L gives Date its
			// milliseconds without int overflow, e.g. 1000 s becomes 1,000,000 ms.
			date.setText(dateFormat.format(new Date(1000L*item.getReleaseDate())));
			
			Bitmap preview = null;
			{
				// The thumbnail is decoded from file on each updateView call. If the file is
				// missing or the decode returns null, the entry's thumbnail is reset and the
				// placeholder is shown.
				if (item.isThumbDownloaded()) {
					File file = item.getThumbFile();
					if (file != null) {
						preview = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					if (preview == null) {
						// recover from internal thumbnail error - may be corrupted or something
						item.resetThumbOnError();
					}
				}
			}
			if (preview != null) {
				getImage().setImageBitmap(preview);
			} else {
				// placeholder
				getImage().setImageResource(R.drawable.pdf_empty_paper);
			}		
			// Only the info view handles taps, not the whole cell.
			info.setOnClickListener(this);
			updateProgress(job, busy, info);
		}

		private float getFileSizeInMBAsFloat() {
			// Example: 5,242,880 bytes / 1,048,576 = 5.0.
			float fileSizeInMb = item.getFileSize() / (float) ONE_MEGABYTE;
			return fileSizeInMb;
		}

		/**
		 * Both branches use the same fixed maximum, because the total is not known. When idle, the
		 * entry's stored partial progress is shown; when busy, the job's live progress is shown,
		 * truncated to int.
		 */
		private void updateProgress(IssueJob job, boolean busy,
				EntryInformationView info) {
			if (!busy) {		
				long progress = item.getPartialContentProgress();
				long maxEstimate = IssueJob.INDICATIVE_SIZE_PRELOAD; // fallback as we don't know the total size
				info.setMax(maxEstimate);
				info.setProgress(progress);
			} else {
				long maxEstimate = IssueJob.INDICATIVE_SIZE_PRELOAD;
				int progress = (int) job.getDownloadProgress();
				info.setMax(maxEstimate);
				info.setProgress(progress);
			}
		}
		
		@Override
		public void onModelChange(ModelObject object)
		{
			// Ignores events from any entry other than the one currently bound.
			if (object == item) {
				updateView();
			}
			else {
				Log.w("IndexAdapter", "Unexpected Model change ("+object+" instead of "+item+")");
			}
		}
		
		@Override
		public void onClick(View v)
		{
			EntryInformationView info = (EntryInformationView) findViewById(R.id.issue_preview_info);
			if (trashMode) {
				if (deletionSelection.contains(item)) {
					deletionSelection.remove(item);
				} else if (item.getIssue() != null) { // only entries with an issue can be selected for deletion
					deletionSelection.add(item);
				}
				delegate.indexItemDeletionCandidateListChanged(deletionSelection);
				updateView();
			} else {
				switch (info.getState()) {
				case 0:
					delegate.indexItemOpenRequest(item);
					break;
				case 1:
				case 2:
					delegate.indexItemDownloadStartRequest(item);
					updateView();
					break;
				case 3:
					delegate.indexItemDownloadPauseRequest(item);
					break;
				case 4:
					showUpdateAvailableDialog(info);
					break;
				}
			}
		}

		/**
		 * Yes asks the delegate to reload the issue; no opens the copy already on the device.
		 */
		private void showUpdateAvailableDialog(
				final EntryInformationView info) {
			new AlertDialog.Builder(info.getContext())
			.setTitle(R.string.reload_issue_title)
	        .setMessage(R.string.reload_issue_message)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					delegate.reloadIssueRequest(item);
				}
	         })
	        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delegate.indexItemOpenRequest(item);
				}
			})
			.show();
		}
	}

	/**
	 * Selects which list getCount and getItem read.
	 */
	private boolean trashMode;
	private Delegate delegate;
	private LayoutInflater layoutInflater;
	private List<IndexEntry> issueList;
	private List<IndexEntry> trashList;
	/**
	 * Shared by all controllers, cleared on every setTrashMode call and returned live by
	 * getDeletionCandidates.
	 */
	private HashSet<IndexEntry> deletionSelection;
	private DateFormat dateFormat;
	
	public PDFIndexAdapter(LayoutInflater inflater) {
		layoutInflater = inflater;
		delegate = new EmptyDelegate();
		observers = new ArrayList<DataSetObserver>();
		issueList = new ArrayList<IndexEntry>();
		trashList = new ArrayList<IndexEntry>();
		deletionSelection = new HashSet<IndexEntry>();
		// Formats with the JobMaster's current locale; LLL is the standalone abbreviated month.
		dateFormat = new SimpleDateFormat("dd LLL yyyy", JobMaster.getInstance().getCurrentLocale());
	}
	
	@Override
	public int getCount() {
		if (trashMode) {
			return trashList.size();
		} else {
			return issueList.size();
		}
	}

	@Override
	public IndexEntry getItem(int position) {
		if (trashMode) {
			return trashList.get(position);
		} else {
			return issueList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getItemId();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Reuses the recycled view and its tagged controller when one is given; otherwise inflates a
	 * new cell without a parent and attaches a fresh controller.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View pdfPreview;
		PDFIndexEntryController controller;
		if (convertView == null) {
			pdfPreview = layoutInflater.inflate(R.layout.pdf_preview_entry, null);				
			controller = new PDFIndexEntryController();
			pdfPreview.setTag(R.id.indexlist_item_controller, controller);
		} else {
			pdfPreview = convertView;
			controller = (PDFIndexEntryController) convertView.getTag(R.id.indexlist_item_controller);
		}
		IndexEntry issue = getItem(position);
		// Refreshes the download state before binding, so the state derived below reflects changes
		// made elsewhere.
		issue.startBackgroundDownloadStateCheckIfNecessary(false); // refresh the download state in case something changed from outside
		controller.set(pdfPreview, issue);
		controller.updateView();
		return pdfPreview;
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

	private ArrayList<DataSetObserver> observers;
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
	
	/**
	 * Notifies every observer registered by the grid; there is no separate invalidation call.
	 */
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
	
	public void setDelegate(Delegate d) {
		delegate = d;
	}
	
	/**
	 * Clears the selection on every mode switch, in either direction, so each new trash session
	 * starts empty.
	 */
	public void setTrashMode(boolean edit) {
		deletionSelection.clear();
		trashMode = edit;
		notifyDataSetChanged();
	}

	public boolean isTrashMode() {
		return trashMode;
	}

	/**
	 * Stores both lists without copying them.
	 */
	public void setIssueList(List<IndexEntry> issues, List<IndexEntry> deletionCandidates) {
		issueList = issues;
		trashList = deletionCandidates;
		notifyDataSetChanged();
	}

	public HashSet<IndexEntry> getDeletionCandidates() {
		return deletionSelection;
	}

	public boolean hasDeletionCandidates() {
		return deletionSelection.size() > 0;
	}
}
