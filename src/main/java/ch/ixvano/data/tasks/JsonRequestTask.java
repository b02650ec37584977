/*
 * Parses the fetched text into a JsonResult, whose constructor raises JSONException for invalid
 * JSON.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.resultHandler.JsonResult;

import org.json.JSONException;

public class JsonRequestTask extends GenericStringRequestTask<JsonResult> {

	JsonRequestTask(RequestContext requestContext, String url) {
		super(requestContext, url);
	}

	@Override
	protected JsonResult createResultFromString(String result) {
		JsonResult jsonResult = null;
		try {
			jsonResult = new JsonResult(result);
		} catch (JSONException e) {
			// On that exception the error is recorded and the result stays null.
			setErrorOccured("error parsing json string: " + result + " from ", e);
		}
		return jsonResult;
	}


}
