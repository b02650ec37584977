/*
 * Parses the fetched text as a JSONArray.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayRequestTask extends GenericStringRequestTask<JSONArray> {
	
	JSONArrayRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	@Override
	protected JSONArray createResultFromString(String result) {
		JSONArray jsonObject = null;
		try {
			jsonObject = new JSONArray(result);
		} catch (JSONException e) {
			// Invalid text is recorded as an error with the text included, and the task yields
			// null.
			setErrorOccured("Not a JSONArray: " + result, e);
		}
		return jsonObject;
	}

}
