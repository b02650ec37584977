/*
 * Downloads a URL into its cache file on a background thread and returns that file. The download
 * is skipped when shouldReload returns false, in which case the existing cache file is returned as
 * is.
 */
package ch.ixvano.data.tasks;

import android.util.Log;

import ch.ixvano.data.RequestContext;

import java.io.File;
import java.io.FileOutputStream;

public class FileRequestTask extends DataRequestTaskWithCaching<File> {
	FileRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	FileRequestTask(RequestContext requestContext, String url, String cacheFilePath) {
		super(requestContext, url, cacheFilePath);
	}

	FileRequestTask(RequestContext requestContext, String url, File cacheDir) {
		super(requestContext, url, cacheDir);
	}

	FileRequestTask(RequestContext requestContext, String url, String cacheFilePath, File cacheDir) {
		super(requestContext, url, cacheFilePath, cacheDir);
	}

	@Override
	protected File doInBackground(Void... params) {
		if (requestContext.isDebug()) {
			Log.v("FileRequest", rawURL + " in " + getCacheFile().getAbsolutePath());
		}
		try {
			if (shouldReload()) {
				if (requestContext.isDebug()) {
					Log.v("FileRequest", rawURL + "loading");
				}
				FileOutputStream output = getCacheFileOutputStreamForWriting();
				try {
					readFromURLInStreams(output);
				} finally {
					// Closed in finally so the file handle is released even when reading from the
					// URL fails.
					output.close();
				}
				if (requestContext.isDebug()) {
					Log.v("FileRequest", rawURL + " " + getCacheFile().length());
				}
			} else if (requestContext.isDebug()) {
				Log.v("FileRequest", rawURL + " cached");
			}
		} catch (Exception e) {
			setErrorOccured("Error loading file from url " + rawURL, e);
		}

		// Returned even after an error, so the file may be missing or only partly written; the
		// recorded error is what tells the caller.
		return getCacheFile();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
