/*
 * Shows one article's HTML body in a WebView and connects the page's JavaScript to native actions.
 * setIssueAndArticle stores the issue, article and body and loads them once the web view exists;
 * onCreateView also loads them if they arrived first, so either call order works. Scripts call
 * methods on an object exposed as AndroidApi. Those methods switch to the UI thread to open the
 * image gallery, open an external browser, ask the Delegate for another article, or finish the
 * activity with a target page. The swipe overrides forward to the delegate, and the spinner state
 * is kept across view recreation.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.activities.PDFGalleryActivity;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;

import java.io.File;

public class PDFDetailFragment extends BaseSwipeFragment
{

	/**
	 * Raw HTML from setIssueAndArticle, loaded against the issue folder so that relative
	 * references in it resolve there.
	 */
	private String body;

	private WebView webView;

	private View loadingSpinner;

	/**
	 * Holds the spinner state while no view exists, so that onCreateView can apply it.
	 */
	private boolean loading;
	
	/**
	 * Implemented by the host to move between articles; this fragment ignores the booleans
	 * returned by the goto methods.
	 */
	public interface Delegate
	{
		public boolean gotoPreviousArticle();

		public boolean gotoNextArticle();

		public void openArticle(String articleID);
	}

	private GestureDetector gestureDetector;
	private Delegate delegate;
	private Issue issue;
	private Article article;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_pdf_detail, container, false);
		
		// The fragment itself is the gesture listener, so touches on the web view reach its
		// gesture callbacks.
		gestureDetector = new GestureDetector(getActivity(), this);
		
		loadingSpinner = root.findViewById(R.id.loading_spinner);
			
		if (loading) 
		{
			showLoadingSpinner();
		} 
		else 
		{
			hideLoadingSpinner();
		}

		webView = (WebView) root.findViewById(R.id.detailWebView);
		
		// Returning the detector's result lets a recognised gesture consume the touch, while other
		// touches still scroll and click inside the page.
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		});
		

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID)
			{
				Log.d("Webview", message + " -- From line " + lineNumber + " of " + sourceID);
			}
		});

		
		// WebView calls these methods on a background thread, not the UI thread, so each one posts
		// its UI work through runOnUiThread.
		final class JavascriptApi
		{
			
			@JavascriptInterface
			public String showImageGallery(final int index)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						Log.i("Detail", "Show image gallery " + index);
						PDFGalleryActivity.startActivity(PDFDetailFragment.this,  article, index);
					}
				});
				// The page always receives null back.
				return null;
			}
			
			@JavascriptInterface
			@SuppressWarnings("unused")
			public void close(String nothing)
			{
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	getActivity().finish();
                    }
                });
			}
			
			
			@JavascriptInterface
			public String openInAppBrowser(final String url)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						try 
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							// Clearing component and selector leaves the target to any browsable
							// handler; a failure such as no matching activity is only logged.
							browserIntent.setComponent(null);
							browserIntent.setSelector(null);
							startActivity(browserIntent);
						} 
						catch (Exception e) 
						{
							Log.e("Detail", "open " + url, e);
						}
					}
				});
				return null;
			}
			
			
			@JavascriptInterface
			public void goToPage(final int page)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						exitActivityAndGoToPage(page);
					}
				});
			}
			
			@JavascriptInterface
			public void goToArticle(final int article)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (delegate != null)
						{
							// The numeric article reference is handed to the delegate as a string
							// ID.
							delegate.openArticle(String.valueOf(article));
						} 
						else
						{
							Log.e("Detail", "goToArticle without delegate");
						}
					}
				});
			}
			
			@JavascriptInterface
			public void showVideoPlayer(String url)
			{
				Log.e("Detail", "video player " + url + " not supported");
			}
			
    	}

	   JavascriptApi jsInterface = new JavascriptApi();
	   // Page scripts reach the JavascriptApi methods as window.AndroidApi.
	   webView.addJavascriptInterface(jsInterface, "AndroidApi");
	   	   
	   WebSettings settings = webView.getSettings();
	   // JavaScript must be on for the bridge to work. File access lets the page load assets from
	   // the local issue folder. Universal access from file URLs stays disabled.
	   settings.setJavaScriptEnabled(true);
       settings.setAllowFileAccess(true);
       settings.setAllowUniversalAccessFromFileURLs(false);

       // Covers the case where setIssueAndArticle ran before the view was created.
       loadBody();
	
		return root;
	}
	

	private void loadBody()
	{
		// Both issue and article are needed; until setIssueAndArticle supplies them, the web view
		// stays blank.
		if (article != null && issue != null)
		{
			String baseUrl = getBaseUrl();
			webView.loadDataWithBaseURL(baseUrl, body, "text/html", "UTF-8", baseUrl);
		}
	}
	
	private void debugAddJavascriptTest() 
	{
		body += "<a onClick=\"window.NativeAPI.showImageGallery(0);\"><h1>Image Gallery 0</h1></a>";
		body += "<a onClick=\"window.NativeAPI.showImageGallery(1);\"><h1>Image Gallery 1</h1></a>";
		body += "<a onClick=\"window.NativeAPI.openInAppBrowser('http://google.com');\"><h1>app in browser</h1></a>";
		body += "<a onClick=\"window.NativeAPI.goToPage(7);\"><h1>page 7</h1></a>";
		body += "<a onClick=\"window.NativeAPI.goToArticle(59);\"><h1>article 59</h1></a>";
		body += "<a onClick=\"window.NativeAPI.showVideoPlayer('video.mp4');\"><h1>video file</h1></a>";
	}

	private String getBaseUrl()
	{
		String baseUrl = null;
		if (issue != null)
		{
			File internalFile = JobMaster.getInstance().getExistingExternalFile(issue.getIssueBasePath());
			if (internalFile == null)
			{
				internalFile = JobMaster.getInstance().getExistingInternalFile(issue.getIssueBasePath());
			}
			if (internalFile == null)
			{
				baseUrl = "";
			} 
			else
			{
				Uri uri = Uri.fromFile(internalFile);
				baseUrl = uri.toString() + "/";
			}
		}
		return baseUrl;
	}


	public Issue getIssue()
	{
		return issue;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	
	/**
	 * Returns the page number to the activity's caller under the extra pdfPageTo, then closes the
	 * activity.
	 */
	protected void exitActivityAndGoToPage(int page)
	{
    	Intent resultData = new Intent();
    	resultData.putExtra("pdfPageTo", page);
    	getActivity().setResult(Activity.RESULT_OK, resultData);
    	getActivity().finish();
	}
	
	
	public void setIssueAndArticle(IndexEntry indexEntry, Article article, String body)
	{
		// Reports the article to analytics before storing it; indexEntry must be non-null because
		// its issue is read.
		FifaAnalytics.trackArticle(indexEntry, article);
        issue = indexEntry.getIssue();
        this.article = article;
        this.body = body;
        // Without a view yet, onCreateView performs the load.
        if (webView != null)
        {
        	loadBody();
        }
    }
	

	public void setDelegate(Delegate delegate)
	{
		this.delegate = delegate;
	}


	public void hideLoadingSpinner()
	{
		// The flag is stored even without a view, so that onCreateView can restore the spinner
		// later.
		loading = false;
		if (loadingSpinner != null)
		{
			loadingSpinner.setVisibility(View.GONE);
		}
	}
	

	public void showLoadingSpinner()
	{
		loading = true;
		if (loadingSpinner != null)
		{
			loadingSpinner.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onSwipeLeft()
	{
		// A left swipe goes to the previous article and a right swipe to the next; both do nothing
		// without a delegate.
		if (delegate != null)
		{
			delegate.gotoPreviousArticle();
		}
	}


	@Override
	protected void onSwipeRight()
	{
		if (delegate != null)
		{
			delegate.gotoNextArticle();
		}
	}

	
}
