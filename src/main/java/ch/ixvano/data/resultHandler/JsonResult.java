/*
 * Holds a server reply made of a status, a status text, data and an optional user message. It is
 * built either from those parts or by parsing a JSON string, and a cache file can be attached
 * afterwards. JsonResultHandler treats status 0 as success, so a reply without a status key counts
 * as success.
 */
package ch.ixvano.data.resultHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResult {
	private int status;
	/**
	 * Typed as Object because the parsed data value may be an object, array or primitive.
	 */
	private Object data;
	private String statusText;
	private String userMessageText;
	private String userMessageTitle;
	private File cacheFile;

	public JsonResult(int status, String statusText, JSONObject data) {
		this.status = status;
		this.statusText = statusText;
		this.data = data;
	}

	public JsonResult(String jsonString) throws JSONException {
		JSONObject fullObject = new JSONObject(jsonString);
		// Missing keys leave defaults: status 0, texts and data null.
		if (fullObject.has("status")) {
			this.status = fullObject.getInt("status");
		}
		if (fullObject.has("statusText")) {
			this.statusText = fullObject.getString("statusText");
		}
		if (fullObject.has("data")) {
			this.data = fullObject.get("data");
		}
		// A userMessage that is JSON null is skipped, since getJSONObject would throw on it.
		if (fullObject.has("userMessage")
				&& fullObject.isNull("userMessage") == false) {
			JSONObject userMessageObject = fullObject
					.getJSONObject("userMessage");
			if (userMessageObject != null) {
				if (userMessageObject.has("text")) {
					this.userMessageText = userMessageObject.getString("text");
				}
				if (userMessageObject.has("title")) {
					this.userMessageTitle = userMessageObject
							.getString("title");
				}
			}
		}
	}

	public Object getData() {
		return this.data;
	}

	public int getStatus() {
		return this.status;
	}

	public String getStatusText() {
		return this.statusText;
	}

	public String getUserMessageText() {
		return this.userMessageText;
	}

	public String getUserMessageTitle() {
		return this.userMessageTitle;
	}

	public File getCacheFile() {
		return this.cacheFile;
	}

	public void setCacheFile(File cacheFile) {
		this.cacheFile = cacheFile;
	}

}
