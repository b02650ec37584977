/*
 * Base for tasks that fetch a URL's bytes, decode them as UTF-8 and let a subclass turn the text
 * into the result.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;

import java.io.IOException;

public abstract class GenericStringRequestTask<T> extends DataRequestTask<T> {

	public GenericStringRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	@Override
	protected T doInBackground(Void... arg0) {
		T resultObject = null;
		String result = null;
		try {
			byte[] bytes = getBytesFromURL();
			result = new String(bytes, "UTF-8");
			resultObject = createResultFromString(result);
		} catch (IOException e) {
			// IOException also covers an unsupported encoding; result is still null here when the
			// fetch itself failed.
			setErrorOccured("error loading jsonString " + result, e);
		}
		return resultObject;
	}

	protected abstract T createResultFromString(String result);
}
