/*
 * Full-screen viewer for one image from an article's media list, with its caption, a page
 * indicator and a control overlay that fades out after a pause. setArticle must run before
 * onCreateView, because onCreateView reads the article to size the indicator. Later calls refresh
 * the image in place, since updateView touches only views that already exist. Swipes step through
 * the list within its bounds. The share button stores the displayed bitmap in the media store and
 * sends its URI through a share intent.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Media;
import com.mibeno.theweeklyapp.android.views.PageIndicator;

import java.io.File;
import java.util.List;

public class PDFGalleryFragment extends BaseSwipeFragment
{
	private ImageView imageView;
	private TextView captionView;
	private View loadingSpinner;
	private boolean loading;
	private PageIndicator indicator;
	private Article article;
	/**
	 * Position in article.getMedias(); changeImage keeps it in range, but setArticle and
	 * setMediaIndex store any value.
	 */
	private int mediaIndex;
	private GestureDetector gestureDetector;
	private View overlay;
	private View shareButton;
	/**
	 * Last decoded image, kept so that sharing uses what is on screen; it is null until a file has
	 * been found and decoded.
	 */
	private Bitmap currentBitmap;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_pdf_gallery, container, false);
		
		imageView = (ImageView) root.findViewById(R.id.gallery_image);
		overlay = root.findViewById(R.id.overlay);
		// Starts the fade timer as soon as the view is built.
		hideOverlay();
		captionView = (TextView) root.findViewById(R.id.gallery_caption);
		shareButton = root.findViewById(R.id.gallery_share);
		initShareButton();
		if (captionView != null)
		{
			captionView.setText("");
		}
		
		gestureDetector = new GestureDetector(getActivity(), this);
		imageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every touch restarts the fade, so the overlay disappears about 4000 ms after the
				// last touch (2400 ms wait plus 1600 ms fade).
				hideOverlay();
				gestureDetector.onTouchEvent(event);
				// Always consumes the touch so that the image view keeps receiving the rest of the
				// gesture.
				return true;
			}
		});

		root.findViewById(R.id.gallery_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});
		
		// Fills the image and caption now that the views exist; the indicator is still null at
		// this point and is set below.
		updateView();
		
		loadingSpinner = root.findViewById(R.id.loading_spinner);
		if (loading)
		{
			showLoadingSpinner();
		} 
		else
		{
			hideLoadingSpinner();
		}
		
		indicator = (PageIndicator) root.findViewById(R.id.gallery_page_indicator);
		// Throws if setArticle has not been called yet.
		indicator.setTotal(article.getMedias().size());
		indicator.setCurrent(mediaIndex);

		
		return root;
	}
	
	private void initShareButton()
	{
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareCurrentImage();
			}
		});
	}
	
	
	protected void shareCurrentImage()
	{
		// Inserts the bitmap into the shared image store and gets back a content URI string for
		// the share intent to reference.
		String pathofBmp = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), currentBitmap, "fifaWeekly", null);
		if (pathofBmp == null)
		{
			return; // no image yet, or the media store did not take it
		}
		Uri bmpUri = Uri.parse(pathofBmp);
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
		shareIntent.setType("image/jpg");
		startActivity(shareIntent);
		
	}


	private void hideOverlay()
	{
		// Clearing first drops any running or finished fade, so the overlay is fully visible again
		// before the new timer starts.
		overlay.clearAnimation();
		Animation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setStartOffset(2400);
		fadeOutAnimation.setDuration(1600);

		AnimationSet animation = new AnimationSet(false);
		// Fill-after keeps the overlay transparent once the fade has ended.
		animation.setFillAfter(true);
		animation.addAnimation(fadeOutAnimation);
		overlay.setAnimation(animation);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	
	public void setArticle(IndexEntry indexEntry, Article article, int mediaIndex)
	{
		FifaAnalytics.trackGallery(indexEntry, article, mediaIndex);
		this.article = article;
		this.mediaIndex = mediaIndex;
		updateView();
	}

	
	/**
	 * Decodes the file synchronously on the calling thread; if no local file is found, the
	 * previous image and currentBitmap stay as they were.
	 */
	private void updateView()
	{
		Media media = getCurrentMedia();
		
		if (imageView != null && media != null)
		{
			String filePath = media.getFilePath();
			File existingFile = JobMaster.getInstance().getExistingFile(filePath);
			if (existingFile != null)
			{
				currentBitmap = BitmapFactory.decodeFile(existingFile.getAbsolutePath());
				imageView.setImageBitmap(currentBitmap);
			}
		}

		if (captionView != null && media != null)
		{
			captionView.setText(media.getCaption());
		}

		if (indicator != null)
		{
			indicator.setCurrent(mediaIndex);
		}
	}

	
	/**
	 * Returns null without an article and an empty Media for an out-of-range index, e.g. index 3
	 * in a list of three items gives the empty object.
	 */
	public Media getCurrentMedia()
	{
		Media media = null;
		if (article != null)
		{
			List<Media> medias = article.getMedias();
			
			if (mediaIndex >= 0 && medias.size() > mediaIndex)
			{
				media = medias.get(mediaIndex);
			}
			else
			{
				media = new Media();
			}
		}
		return media;
	}
	
	
	public void hideLoadingSpinner()
	{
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
	

	/**
	 * Does not refresh the view; updateView, via setArticle or changeImage, has to follow.
	 */
	public void setMediaIndex(int mediaIndex)
	{
		this.mediaIndex = mediaIndex;
	}


	/**
	 * Moves one step and does nothing at either end, e.g. with five images, next from index 4
	 * stays at 4 instead of wrapping. Requires the article and the indicator to be set.
	 */
	void changeImage(boolean next)
	{
		int nextIndex = mediaIndex + (next ? 1 : -1);
		Log.i("Gallery", "Next index: " + nextIndex + " / " + article.getMedias().size());
		if (nextIndex >= 0 && article.getMedias().size() > nextIndex)
		{
			indicator.setCurrent(nextIndex);
			mediaIndex = nextIndex;
			updateView();
		} 
	
	}
	
	
	/**
	 * A left swipe shows the previous image and a right swipe the next.
	 */
	@Override
	protected void onSwipeLeft()
	{
		changeImage(false);
	}
	

	@Override
	protected void onSwipeRight()
	{
		changeImage(true);
	}


	
}
