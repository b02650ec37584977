/*
 * Loads a bitmap through the memory-cached image task and shows it in one ImageView, keeping the
 * bitmap's aspect ratio.
 */
package ch.ixvano.data.tasks;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import ch.ixvano.data.RequestContext;

public class ImageInViewLoaderTask extends ImageRequestTaskWithMemCache {
	private final ImageView imageView;

	ImageInViewLoaderTask(RequestContext requestContext, ImageView imageView, String url) {
		super(requestContext, url);
		// A later load for the same view overwrites this tag, so onResult can tell that this
		// task's bitmap is stale.
		imageView.setTag(rawURL);
		this.imageView = imageView;
	}

	@Override
	protected void onResult(Bitmap result) {
		super.onResult(result);

		final Object tag = imageView.getTag();

		if (result != null && tag != null && tag.toString().equals(rawURL)) {
			updateImageAndAdjustRatio(result);
		} else {
			Log.e("ImageLoader", "Image tag has changed was:" + rawURL + " is " + tag);
		}
	}

	private void updateImageAndAdjustRatio(Bitmap result) {
		imageView.setImageBitmap(result);
		// A view 300 pixels wide and a 600x400 bitmap give a ratio of 0.5 and a height of 200; a
		// view not yet laid out has width 0 and gets height 0.
		double ratio = ((double) imageView.getWidth()) / result.getWidth();
		imageView.getLayoutParams().height = (int) (result.getHeight() * ratio);
	}

}
