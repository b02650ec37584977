/*
 * Puts the shared in-memory ImageCache, keyed by the raw URL, in front of the file-cached image
 * load.
 */
package ch.ixvano.data.tasks;

import android.graphics.Bitmap;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.tools.ImageCache;

public class ImageRequestTaskWithMemCache extends ImageRequestTask {

	ImageRequestTaskWithMemCache(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	public ImageRequestTaskWithMemCache(RequestContext requestContext, String url, String cacheFileName) {
		super(requestContext, url, cacheFileName);
	}

	@Override
	protected Bitmap doInBackground(Void... arg0) {
		ImageCache imageCache = ImageCache.getInstance();
		Bitmap result = imageCache.getBitmapFromMemCache(rawURL);

		// Only a cache miss with a URL goes to the parent's load, and only a decoded bitmap is
		// stored, so a failed load is tried again next time.
		if (result == null && rawURL != null) {
			result = super.doInBackground();
			if (result != null) {
				imageCache.addBitmapToMemoryCache(rawURL, result);
			}
		}

		return result;
	}

}
