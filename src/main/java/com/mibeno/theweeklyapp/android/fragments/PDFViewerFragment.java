/*
 * Shows an issue's PDF pages, one page in portrait or a two-page spread in landscape, and moves
 * between them in response to previews, links, back presses and page swipes. gotoPage works out
 * the left and right page shown, records the previous left page on a history stack, and either
 * shows the pages or starts their downloads and displays a loading screen. While pages are
 * loading, the fragment listens to them as model objects. When onModelChange sees both pages
 * downloaded, it calls gotoPage again. Download progress reported by the job master rebuilds the
 * map from page number to PDF path that feeds the PDF view. Taps on the PDF are matched against
 * page frames to follow page or article links.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.activities.PDFDetailActivity;
import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.dialog.ContactDialog;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.Frame;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.mibeno.theweeklyapp.android.model.Page;
import com.mibeno.theweeklyapp.android.radaepdf.PagePDFView;
import com.mibeno.theweeklyapp.android.views.DebugFrameView;
import com.radaee.reader.PDFDelegate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@SuppressLint("UseSparseArrays")
public class PDFViewerFragment extends BaseSwipeFragment implements
		PDFPagesFragment.Delegate, ModelObject.ChangeListener, PDFDelegate, JobBase.JobListener {

	private static final boolean DEBUG = false;

	public static final String RESULT_PAGE_TO = "pdfPageTo";

	/**
	 * Holds the left page that was shown before each navigation made with addToHistory; back
	 * presses pop from it.
	 */
	private Stack<Page> pageHistory;

	private ViewGroup pdfViewContainer;

	private Issue issue;
	private IndexEntry indexEntry;
	private View loadingViewLeft;
	private View loadingViewRight;

	private PagePDFView pagePDFView;
	private DebugFrameView debugFrameView;
	/**
	 * True while the loading screen is visible; onStart and onModelChange use it to decide whether
	 * to retry showing the pages.
	 */
	private boolean loading;
	private Page pageLeft;
	private Page pageRight;
	/**
	 * Page number (one-based) to absolute PDF path, holding only pages whose PDF file is known;
	 * rebuilt as a whole by updatePaths.
	 */
	private Map<Integer, String> paths;

	private Listener listener;

	public interface Listener {
		public void onViewerPageChanged(Page page);
	}

	@Override
	@SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pageHistory = new Stack<Page>();
		this.issue = new Issue();
		// Makes pageLeft non-null before the first navigation, since onStart, onStop and gotoPage
		// call it without a null check.
		this.pageLeft = new Page(0);
		this.paths = new HashMap<Integer, String>();
	}

	@Override
	public void onStart() {
		super.onStart();
		// takes back the listeners that onStop removed; a page that came meanwhile is shown now
		pageLeft.addChangeListener(this);
		if (pageRight != null)
			pageRight.addChangeListener(this);
		if (loading)
			onModelChange(pageLeft);
	}

	@Override
	public void onStop() {
		super.onStop();
		pageLeft.removeChangeListener(this);
		if (pageRight != null)
			pageRight.removeChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		JobMaster.getInstance().addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JobMaster.getInstance().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_pdf_view, null, true);
		pdfViewContainer = (ViewGroup) result
				.findViewById(R.id.pdfViewContainer);
		loadingViewLeft = result.findViewById(R.id.pdf_page_loading_view1);
		loadingViewRight = result.findViewById(R.id.pdf_page_loading_view2);
		initTouchListenersOnLoadingScreen();
		initBackButtonHandling(result);
		return result;
	}

	private void initTouchListenersOnLoadingScreen() {
		// Lets the loading views pass touches to this fragment's gesture callbacks, so swipes
		// still work while a page is loading.
		final GestureDetector gestureDetector = new GestureDetector(
				getActivity(), this);
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		loadingViewLeft.setOnTouchListener(gestureListener);
		loadingViewRight.setOnTouchListener(gestureListener);
	}

	private void initBackButtonHandling(View result) {
		// The root view must be focusable and focused to receive the back key through its key
		// listener.
		result.setFocusableInTouchMode(true);
		result.requestFocus();
		result.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Reacts only to events that are not ACTION_DOWN, so one press goes back one step.
				// It consumes the key only when history is non-empty; otherwise the activity's
				// normal back handling runs.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (!pageHistory.isEmpty()) {
							goBackInHistory();
							result = true;
						}
					}
				}
				return result;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Actions.PDF_DETAIL_CLOSED:
			if (data != null) {
				// A missing extra reads as 0 and is ignored, since valid page numbers start at 1.
				int pageTo = data.getIntExtra(RESULT_PAGE_TO, 0);
				if (pageTo > 0) {
					gotoPage(issue.getPage(pageTo));
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void goBackInHistory() {
		try {
			// Navigates without adding to history, so going back does not push the page it leaves.
			gotoPage(pageHistory.pop(), false);
		} catch (EmptyStackException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void gotoPage(final Page page) {
		gotoPage(page, true);
	}

	private void gotoPage(final Page page, boolean addToHistory) {
		FifaAnalytics.trackPDFPage(indexEntry, page);
		// Detaches from the pages currently shown so that changes on them no longer trigger a
		// reload once other pages are shown.
		pageLeft.removeChangeListener(this);
		if (pageRight != null)
			pageRight.removeChangeListener(this);

		if (addToHistory) {
			pageHistory.add(pageLeft);
		}

		// in portrait mode only one page is shown -> the neighbour page is null
		if (isRightPage(page)) {
			pageRight = page;
			// In landscape with page 7, pageRight is 7 and pageLeft is its neighbour 6. With page
			// 6, pageLeft is 6 and pageRight is 7.
			pageLeft = getNeighbourPage(page);
		} else {
			pageLeft = page;
			pageRight = getNeighbourPage(page);
		}

		if (listener != null)
			listener.onViewerPageChanged(page);

		// check if the page needs to download before show
		if (pageLeft.isPdfDownloaded()
				&& ((pageRight == null) || pageRight.isPdfDownloaded())) {

			// The PDF view is created once, on the first navigation where the pages are already
			// downloaded; later navigations reuse it.
			if (pagePDFView == null) {
				updatePaths();
				pagePDFView = new PagePDFView(getActivity(), paths);
				pagePDFView.setDelegate(this);
				pdfViewContainer.addView(pagePDFView, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			hideLoadingScreen();
			// The PDF view counts pages from zero, so page 7 becomes index 6.
			pagePDFView.gotoPage(page.getNumber() - 1);

		} else {
			// Listens to both pages so onModelChange can show them as soon as their downloads
			// finish.
			pageLeft.addChangeListener(this);
			if (pageRight != null)
				pageRight.addChangeListener(this);
			JobMaster.getInstance().startIssueDownloadIfNecessary(issue,
					pageLeft.getNumber(), 0);
			if (pageRight != null)
				JobMaster.getInstance().startIssueDownloadIfNecessary(issue,
						pageRight.getNumber(), 0);
			showLoadingScreen();
		}
	}

	private void hideLoadingScreen() {
		loadingViewLeft.setVisibility(View.GONE);
		loadingViewRight.setVisibility(View.GONE);
		loading = false;
	}

	private void showLoadingScreen() {
		// Each loading view shows the number of the page it stands for; the right view is hidden
		// when only one page is shown.
		getPageNumberView(loadingViewLeft).setText(
				Integer.toString(pageLeft.getNumber()));
		loadingViewLeft.setVisibility(View.VISIBLE);

		if (pageRight != null) {
			getPageNumberView(loadingViewRight).setText(
					Integer.toString(pageRight.getNumber()));
			loadingViewRight.setVisibility(View.VISIBLE);
		} else {
			loadingViewRight.setVisibility(View.GONE);
		}
		loading = true;
	}

	private TextView getPageNumberView(View loadingView) {
		return (TextView) loadingView.findViewById(R.id.pageNumber);
	}

	/**
	 * Returns true if the requested page is the right page of a double page
	 * spread in landscape mode, i.e. an odd page number other than 1 and 40.
	 */
	private boolean isRightPage(final Page page) {
		// In landscape, page 7 is a right page, while pages 1, 6 and 40 are not.
		int orientation = getResources().getConfiguration().orientation;
		if ((orientation == Configuration.ORIENTATION_PORTRAIT)
				|| (page.getNumber() % 2 == 0) || page.getNumber() == 40 || page.getNumber() == 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the page which should also be displayed next to the requested one
	 * (if in landscape mode)
	 */
	private Page getNeighbourPage(final Page page) {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT
				|| page.getNumber() == 40 || page.getNumber() == 1) {
			return null;
		} else {
			// An even page pairs with the next page and an odd page with the previous one, so 6
			// pairs with 7 and 7 with 6. Pages 1 and 40 have no neighbour.
			if (page.getNumber() % 2 == 0) {
				return issue.getPage(page.getNumber() + 1);
			} else {
				return issue.getPage(page.getNumber() - 1);
			}
		}
	}

	private void updatePaths() {
		Map<Integer, String> paths = new HashMap<Integer, String>();

		for (Page p : issue.getPages()) {
			// Pages without a PDF file are left out of the map.
			if ((p.getPdfFile() != null)
					&& (p.getPdfFile().getAbsolutePath() != null)) {
				paths.put(p.getNumber(), p.getPdfFile().getAbsolutePath());
			}
		}

		this.paths = paths;
	}

	public void setIndexEntry(IndexEntry entry, int pageNr) {
		this.indexEntry = entry;
		this.issue = entry.getIssue();
		// A new issue starts with an empty history; the first page is opened without a history
		// entry.
		this.pageHistory.clear();
		gotoPage(issue.getPage(pageNr), false);
	}

	@Override
	public void onModelChange(ModelObject object) {
		// Every model change refreshes the PDF paths, even one from an unexpected object.
		updatePaths();
		if (pagePDFView != null)
			this.pagePDFView.update(paths);

		if ((object == pageLeft) || (object == pageRight)) {
			// Showing the pages again is attempted only while the loading screen is up and both
			// visible pages are downloaded. The call is made with pageLeft so that gotoPage
			// chooses the same spread.
			if (loading && pageLeft.isPdfDownloaded()
					&& ((pageRight == null) || pageRight.isPdfDownloaded())) {
				gotoPage(pageLeft, false);
			}
		} else {
			Log.w("Viewer", "Unexpected model change" + object + " instead of "
					+ this.pageLeft);
		}
	}

	@Override
	public void onPDFClick(float x, float y, int pageNr) {
		// pageNr from the PDF view is zero-based, while issue pages are one-based.
		Page p = issue.getPage(pageNr + 1);
		if (p != null) {
			List<Frame> frames = p.getFrames();
			if (frames != null) {
				// Only the first frame that contains the tap point is followed.
				for (Frame f : frames) {
					if (f.contains((int) x, (int) y)) {
						onFrameClicked(f);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onURLClicked(String url) {
		if (url != null) {
			try {
				// This app-specific URL opens a contact dialog titled with the issue name and
				// release date instead of a browser.
				if (url.equals("app://contact_quiz")) {
					FragmentManager fm = getActivity()
							.getSupportFragmentManager();

					FragmentTransaction transaction = fm.beginTransaction();

					ContactDialog contactDialog = new ContactDialog();
					contactDialog.setTitle(getString(R.string.contact_fifa_quiz_title));
					contactDialog.setLayoutID(R.layout.dialog_quiz);
					contactDialog
							.setMessageTitle(getString(R.string.contact_fifa_quiz_message)
									+ " "
									+ issue.getName()
									+ " ("
									+ issue.getPrettyReleaseDate(getActivity() )
									+ ")" + "*");

					contactDialog.show(transaction, "contact_quiz");
				} else {
					// open the link in a browser

					URI urlToTest = new URI(url);
					Uri uri;
					if (urlToTest.isAbsolute()) {
						uri = Uri.parse(url);
					} else {
						uri = Uri.parse("http://" + url);
					}

					// Throws when the host is missing or does not contain a fixed domain string.
					// The catch below swallows that exception, so such links are not opened and
					// nothing is logged.
					checkIfURLIsAllowed(uri);

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (InvalidURIException e) {
			}
		}
	}

	@Override
	public void onPageChanged(int pagenr) {
		// Called when the PDF view itself changes page, so the fragment only recomputes which
		// pages it shows and listens to; it does not call gotoPage or add to history.
		Page p = issue.getPage(pagenr + 1);

		if (p != null) {
			if (pageRight != null)
				pageRight.removeChangeListener(this);

			pageLeft.removeChangeListener(this);

			if (isRightPage(p)) {
				pageRight = p;
				pageLeft = getNeighbourPage(p);
			} else {
				pageLeft.removeChangeListener(this);
				pageLeft = p;
				pageRight = getNeighbourPage(p);
			}

			if (pageRight != null)
				pageRight.addChangeListener(this);

			pageLeft.addChangeListener(this);
			if (listener != null) {
				listener.onViewerPageChanged(p);
			}

			// Only the page that was scrolled to is downloaded here, not its neighbour.
			if (!p.isPdfDownloaded()) {
				// just load the requested page
				JobMaster.getInstance().startIssueDownloadIfNecessary(issue,
						p.getNumber(), 0);
				showLoadingScreen();
			}
		}
	}

	private void onFrameClicked(Frame f) {
		switch (f.getLinkType()) {
		case PAGE_LINK:
			// Page links are recorded in history, so the back key returns to the page that had the
			// link.
			gotoPage(issue.getPage(f.getTargetPage()), true);
			break;
		case ARTICLE_LINK:
			openArticle(f.getId());
			break;
		default:
			Log.i("Viewer", "frame clicked on invalid / unknwon link " + f);
			break;
		}
	}

	private void openArticle(String id) {
		Article article = issue.getArticle(id);
		if (article == null) {
			Log.e("Viewer", "No article for " + id);
		} else {
			String body = article.getBody();
			// The detail screen is opened only for an article that exists and has a body; when it
			// closes, onActivityResult may jump to a page.
			if (body == null) {
				Log.e("Viewer", "No body for article " + id);
			} else {
				PDFDetailActivity.startActivityForResult(this, indexEntry,
						article);
			}
		}

	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void checkIfURLIsAllowed(Uri uri) throws InvalidURIException {

		String host = uri.getHost();
		boolean retVal = host != null && host.contains("mibeno.com");

		if (!retVal) {
			throw new InvalidURIException();
		}
	}

	public class InvalidURIException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	@Override
	protected void onSwipeRight() {
	}

	@Override
	protected void onSwipeLeft() {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onJobError(JobBase job, Exception error) {

	}

	@Override
	public void onJobProgress(JobBase job, long progress, long maxprogress) {
		// Each progress report rebuilds the path map, so pages become visible in the PDF view as
		// soon as their files exist.
		updatePaths();
		if (pagePDFView != null)
			this.pagePDFView.update(paths);
	}

	@Override
	public void onJobComplete(JobBase job) {

	}

	@Override
	public void onJobCancelled(JobBase job) {

	}

	@Override
	public void onJobSuccess(JobBase job) {

	}

	@Override
	public void onJobFailed(JobBase job) {

	}

}
