/*
 * Fetches a URL, decodes the body as UTF-8 and deserializes it with Gson into the Type given at
 * construction.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.resultHandler.GsonResult;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonRequestTask<T> extends DataRequestTask<GsonResult<T>> {
	private Type type;

	GsonRequestTask(Type type, RequestContext requestContext, String url) {
		super(requestContext, url);
		this.type = type;
	}

	@Override
	protected GsonResult<T> doInBackground(Void... params) {
		GsonResult<T> result = null;
		String jsonString = null;
		try {
			byte[] bytes = getBytesFromURL();
			jsonString = new String(bytes, "UTF-8");
			result = createResultFromString(jsonString);
		} catch (Exception e) {
			// Catching every Exception also records Gson's unchecked parse errors and a
			// ClassCastException when the Type does not describe a GsonResult.
			setErrorOccured("error loading json:\n" + e + "\n\njson:\n" + jsonString, e);
		}
		return result;
	}

	protected GsonResult<T> createResultFromString(String jsonString) {
		return new Gson().fromJson(jsonString, type);
	}
}
