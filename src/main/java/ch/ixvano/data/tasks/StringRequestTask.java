/*
 * Returns the fetched URL body as a UTF-8 string, unchanged.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;

public class StringRequestTask extends GenericStringRequestTask<String> {

	StringRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	@Override
	protected String createResultFromString(String result) {
		return result;
	}

}
