/*
 * Loads image bytes from the cache file or the URL and decodes them into a Bitmap.
 */
package ch.ixvano.data.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ch.ixvano.data.RequestContext;

public class ImageRequestTask extends DataRequestTaskWithCaching<Bitmap> {
	ImageRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	ImageRequestTask(RequestContext requestContext, String url, String cacheFileName) {
		super(requestContext, url, cacheFileName);
	}

	@Override
	protected Bitmap doInBackground(Void... arg0) {
		byte[] bytes = null;

		try {
			bytes = getBytesFromCacheOrURL();
		} catch (Exception e) {
			setErrorOccured("Error loading image", e);
		}
		Bitmap result = null;
		// Null when loading failed; decodeByteArray itself returns null for bytes that are not a
		// decodable image.
		if (bytes != null) {
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return result;
	}
}
