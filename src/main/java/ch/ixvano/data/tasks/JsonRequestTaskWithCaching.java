/*
 * Reads JSON from the cache file or the URL, parses it into a JsonResult and attaches the cache
 * file to the result.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.resultHandler.JsonResult;

import java.io.File;

public class JsonRequestTaskWithCaching extends DataRequestTaskWithCaching<JsonResult> {
	JsonRequestTaskWithCaching(RequestContext requestContext, String url) {
		super(requestContext, url);
	}
	
	JsonRequestTaskWithCaching(RequestContext requestContext, String url, String cacheFileName) {
		super(requestContext, url, cacheFileName);
	}

	JsonRequestTaskWithCaching(RequestContext requestContext, String url, File cacheDir) {
		super(requestContext, url, cacheDir);
	}

	JsonRequestTaskWithCaching(RequestContext requestContext, String url, String cacheFileName, File cacheDir) {
		super(requestContext, url, cacheFileName, cacheDir);
	}

	@Override
	protected JsonResult doInBackground(Void... arg0) {
		JsonResult result = null;
		String jsonString = null;
		try {
			byte[] bytes = getBytesFromCacheOrURL();
			// A missing or empty body yields null without recording an error, unlike a load or
			// parse failure, which the catch below records.
			if (bytes != null && bytes.length > 0) {
				jsonString = new String(bytes, "UTF-8");
				result = new JsonResult(jsonString);
			}
		} catch (Exception e) {
			setErrorOccured("Error loading json from url " + rawURL + ": " + jsonString, e);
		}
		if (result != null) {
			// The cache file is set only on a parsed result, so the caller can locate the stored
			// copy.
			result.setCacheFile(getCacheFile());
		}
		return result;
	}
}
