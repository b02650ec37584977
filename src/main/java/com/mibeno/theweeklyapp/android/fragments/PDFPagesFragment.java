/*
 * Hosts the horizontal page-preview list and turns taps on previews into gotoPage calls on every
 * registered Delegate. setIndexEntry and setCurrentPageNumber store their values and then push
 * them into the adapter. If they are called before onCreateView, the stored values are applied
 * once the view exists.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.Page;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class PDFPagesFragment extends Fragment implements
		PDFPagesAdapter.Delegate {

	private HListView list;
	PDFPagesAdapter adapter;
	private IndexEntry indexEntry;
	private int currentPageNumber;

	/**
	 * Every delegate receives each page open request, in the order they were added.
	 */
	List<Delegate> delegates = new ArrayList<Delegate>();

	public interface Delegate {
		public void gotoPage(Page page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_pdf_pages, container,
				false);
		adapter = new PDFPagesAdapter(inflater);
		list = (HListView) result.findViewById(R.id.pdfPreviewGallery);
		list.setAdapter(adapter);
		adapter.setDelegate(this);
		updateListView();
		return result;
	}
	
	public void addDelegate(Delegate delegate){
		delegates.add(delegate);
	}

	@Override
	public void pageOpenRequest(Page page) {
		for (Delegate del : delegates){
			del.gotoPage(page);
		}
	}

	public void setIndexEntry(IndexEntry entry) {
		this.indexEntry = entry;
		updateListView();
	}

	public void setCurrentPageNumber(int number) {
		this.currentPageNumber = number;
		updateListView();
	}

	private void updateListView() {
		// Does nothing until onCreateView has created the adapter and list and an index entry has
		// been set.
		if (adapter != null && list != null) {
			if (indexEntry != null) {
				Issue issue = indexEntry.getIssue();
				adapter.setIssue(issue);
				adapter.setCurrentPageNumber(currentPageNumber);
				// Page numbers are one-based and list positions zero-based, so page 5 scrolls to
				// position 4.
				list.smoothScrollToPosition(currentPageNumber - 1);
			}
		}
	}

}
