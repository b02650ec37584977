/*
 * Hosts the issue grid: it builds the adapter, wires pull-to-refresh and the edit, close and trash
 * buttons, and acts on the adapter's requests through the JobMaster singleton. On start it
 * requests an index update and fills the adapter from the index. While resumed, it rebuilds the
 * lists on index changes and job completion, and redraws the cells on job progress. Starting a
 * download marks the entry for auto-open, and the next progress event that finds it preview-ready
 * opens the viewer. Trash mode disables pull-to-refresh and swaps the buttons that are shown.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.mibeno.theweeklyapp.analytics.DownloadStateKey;
import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.activities.PDFViewerActivity;
import com.mibeno.theweeklyapp.android.application.FifaApplication;
import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Index;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PDFIndexFragment extends DataLoadingFragment implements PDFIndexAdapter.Delegate, ModelObject.ChangeListener, JobBase.JobListener
{
	public static final String pdfPreviewListPositionBundleTag = "pdfpreviewlistpos";
	protected static final boolean DEBUG_AUTO_OPEN = false;
	private PullToRefreshGridView pdfPreviewContainer;
	private PDFIndexAdapter adapter;
	/**
	 * Entry to open automatically once its preview is ready; null when there is none.
	 */
	private IndexEntry pendingAutoOpen;
	private Index index;
	private ImageButton editCloseButton;
	private ImageButton trashButton;
	private Button editButton;

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		// The index must be set before onStart and onResume use it.
		index = JobMaster.getInstance().getIndex();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		initOrientationDependentLayout();
		super.onConfigurationChanged(newConfig);
	}

	private void initOrientationDependentLayout() {
		// Only portrait gets the blue variants; every other orientation value falls through to the
		// landscape styling.
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			initPortraitOrientation();
			break;
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_SQUARE:
		case Configuration.ORIENTATION_LANDSCAPE:		
		default:
			initLandscapeOrientation();
		}
	}

	private void initLandscapeOrientation() {
		editButton.setTextColor(getResources().getColor(R.color.white));
		editCloseButton.setImageResource(R.drawable.icon_edit_close_semi_white);
		trashButton.setImageResource(R.drawable.icon_edit_trash_semi_white);
	}

	private void initPortraitOrientation() {
		editButton.setTextColor(getResources().getColor(R.color.fifablue));
		editCloseButton.setImageResource(R.drawable.icon_edit_close_blue);
		trashButton.setImageResource(R.drawable.icon_edit_trash_blue);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_pdf_index, container, false);
		adapter = new PDFIndexAdapter(inflater);
		adapter.setDelegate(this);
		pdfPreviewContainer = (PullToRefreshGridView) root.findViewById(R.id.pdfPreviewContainer);
		pdfPreviewContainer.setAdapter(adapter);
		pdfPreviewContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// A pull forces a reload; the refresh indicator is ended in onJobComplete or
				// onJobError.
				JobMaster.getInstance().loadAndStartIndexUpdate(true);
			}	
        });
        
        // Over-scroll modes exist only on API levels after Gingerbread, so the call is guarded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			removeOverScrollEffect();
		}
        
        editButton = (Button) root.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAutoOpen();
				adapter.setTrashMode(true);
				updateForTrashMode();
			}
        });
        
        editCloseButton = (ImageButton) root.findViewById(R.id.btn_close_edit);
        editCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAutoOpen();
				adapter.setTrashMode(false);
				updateForTrashMode();
			}
        });
        
        trashButton = (ImageButton) root.findViewById(R.id.btn_trash);
        trashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts deletion for each selected entry, then leaves trash mode, which also
				// clears the selection.
				for(IndexEntry entry : adapter.getDeletionCandidates()) {
					entry.startBackgroundDeletion();
				}
				adapter.setTrashMode(false);
				updateForTrashMode();
			}
        });
        
        // Must run after the three buttons are assigned, because it styles them.
        initOrientationDependentLayout();
        
		return root;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void removeOverScrollEffect() {
		pdfPreviewContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
		pdfPreviewContainer.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	/**
	 * Needs the fragment's view to exist. It is called again after each selection toggle, so the
	 * trash button is enabled only while at least one entry is selected.
	 */
	protected void updateForTrashMode()
	{
		ImageButton trash = (ImageButton) getView().findViewById(R.id.btn_trash);
		boolean mode = adapter.isTrashMode();
		editButton.setVisibility(mode ? View.GONE : View.VISIBLE);
		editCloseButton.setVisibility(mode ? View.VISIBLE : View.GONE);
		pdfPreviewContainer.setMode(mode ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		trash.setVisibility(mode ? View.VISIBLE : View.GONE);
		trashButton.setEnabled(adapter.hasDeletionCandidates());
	}
	
	@Override
	public void onStart() {
		// Fills the grid from the current index right away while the update started by autoLoad
		// runs.
		autoLoad(false);
		updateWithIndex();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume leaves trash mode. Listeners are added here and removed in onPause, so index
		// and job events are ignored while paused.
		adapter.setTrashMode(false);
		FifaAnalytics.trackHome();
		cancelAutoOpen();
		index.addChangeListener(this);
		JobMaster.getInstance().addListener(this);
		updateForTrashMode();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		index.removeChangeListener(this);
		JobMaster.getInstance().removeListener(this);
	}

	/**
	 * Deletes old issues first when the "deleteIssues" flag in the private "Main" preferences is
	 * set, then starts a non-forced index update.
	 */
	private void autoLoad(boolean forceReload) {
		onLoadStart();
		SharedPreferences settings = getActivity().getSharedPreferences("Main", Context.MODE_PRIVATE);
		if (settings.getBoolean("deleteIssues", false)) {
			JobMaster.getInstance().deleteOldIssues();
		}
		JobMaster.getInstance().loadAndStartIndexUpdate(false);
	}

	protected void openIssue(IndexEntry item)
	{
		Intent in = new Intent();
		in.setClass(getActivity(), PDFViewerActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The viewer receives the issue id under the "issueID" key.
		in.putExtra("issueID", item.getId());
		startActivity(in);
	}

	@Override
	protected void hideLoadingIndicator()
	{
	}

	@Override
	protected void showLoadingIndicator()
	{
	}

	@Override
	public void onModelChange(ModelObject object)
	{
		if (object == index) {
			updateWithIndex();
		}
		else {
			Log.e("IndexFragment", "Index model change event");
		}
	}

	/**
	 * Under the "pt" index locale, only entries whose language is "pt" are kept; for example,
	 * entries in en, pt and null keep just the pt one. Any other locale keeps all entries. The
	 * trash list is the kept entries that have an issue.
	 */
	private void updateWithIndex()
	{
		List<IndexEntry> entryList = new ArrayList<IndexEntry>();
		FifaApplication app = (FifaApplication) getActivity().getApplication();
		String lang = app.getIndexLocale();
		for (IndexEntry entry : index.getEntries()) {
			if(lang.equals("pt")) {
				if (entry.getLanguage() != null && entry.getLanguage().equals(lang)) {
					entryList.add(entry);
				}
			} else {
				entryList.add(entry);
			}
		}
		ArrayList<IndexEntry> trashList = new ArrayList<IndexEntry>();
		for (IndexEntry e : entryList) {
			if (e.getIssue() != null) {
				trashList.add(e);
			}
		}
		adapter.setIssueList(new ArrayList<IndexEntry>(entryList), trashList);
		if (editButton != null) {
			// The edit button is shown only when something can be deleted and trash mode is off;
			// the null check covers calls made before the view exists.
			editButton.setVisibility(trashList.size() > 0 && !adapter.isTrashMode() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onJobComplete(JobBase job)
	{
		updateWithIndex(); // an issue job leaves content: the trash list changes
		pdfPreviewContainer.onRefreshComplete();
	}

	@Override
	public void onJobProgress(JobBase job, long progress, long totalBytes)
	{
		// Every progress event redraws all cells and checks whether the pending entry has become
		// ready to open.
		adapter.notifyDataSetChanged();
		if (pendingAutoOpen != null && pendingAutoOpen.isPreviewReady()) {
			openIssue(pendingAutoOpen);
			cancelAutoOpen();
		}
	}

	@Override
	public void onJobError(JobBase job, Exception error)
	{
		pdfPreviewContainer.onRefreshComplete();
	}

	@Override
	public void onJobCancelled(JobBase job) {}

	@Override
	public void onJobSuccess(JobBase job) {}

	@Override
	public void onJobFailed(JobBase job) {}

	@Override
	public void indexItemOpenRequest(IndexEntry item)
	{
		// Entries without an issue are only logged, not opened.
		if (item.getIssue() != null) {
			openIssue(item);
		} else {
			Log.e("Index", "Open request for empty issue");
		}
	}

	@Override
	public void indexItemDownloadStartRequest(IndexEntry item)
	{
		// Marks the entry for auto-open and stops the other issue downloads before starting this
		// one.
		pendingAutoOpen = item;
		JobMaster.getInstance().stopAllIssueDownloadExceptFor(item);
		JobMaster.getInstance().startIssueDownloadIfNecessary(item);
	}

	@Override
	public void indexItemDeletionCandidateListChanged(Set<IndexEntry> indexEntries)
	{
		updateForTrashMode();
	}

	@Override
	public void indexItemDownloadPauseRequest(IndexEntry item)
	{
		cancelAutoOpen();
		// Stops the download with the paused state, and clears any auto-open so a later progress
		// event does not open it.
		JobMaster.getInstance().stopIssueDownload(item, DownloadStateKey.PAUSED);
	}

	private IndexEntry cancelAutoOpen()
	{
		pendingAutoOpen = null;
		return null;
	}

	@Override
	public void reloadIssueRequest(final IndexEntry item) {
		// Reloads by deleting first; only when deletion completes does the callback start a fresh
		// download, which also marks the entry for auto-open.
		item.startBackgroundDeletion(new IndexEntry.DeleteCompleteListener() {
			@Override
			public void onComplete() {
				indexItemDownloadStartRequest(item);
			}
		});
	}

}
