/*
 * Parses the fetched text as a JSONObject.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectRequestTask extends GenericStringRequestTask<JSONObject> {

	JSONObjectRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	@Override
	protected JSONObject createResultFromString(String result) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			// Invalid text is recorded as an error with the text included, and the task yields
			// null.
			setErrorOccured("Not a JSONObject: " + result, e);
		}
		return jsonObject;
	}

}
