/*
 * Sends a POST whose body is the stored JSON string as a UTF-8 StringEntity, with the content type
 * application/json. The request itself comes unchanged from the base class, and only the body
 * entity and the content type are replaced. The string must be set through setJsonString before
 * the request is sent.
 */
package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class JsonPostRequest extends BasePostRequest {
	private String jsonString = "";
	
	public JsonPostRequest(String url, HttpClient httpClient, RequestContext requestContext) {
		super(url, httpClient, requestContext);		
	}

	@Override
	protected HttpUriRequest prepareHttpRequest(String url) throws UnsupportedEncodingException {		
		return super.prepareHttpRequest(url);
	}

	@Override
	protected HttpEntity createFormEntity(HttpUriRequest httpRequest) throws UnsupportedEncodingException {
        HttpEntity entity = new StringEntity(getJsonString(), "UTF-8");
        return entity;
	}
	
	/**
	 * Encodes the string to UTF-8 bytes and decodes them back before storing it. A null argument
	 * makes getBytes throw NullPointerException.
	 */
	public void setJsonString(String jsonString) throws UnsupportedEncodingException {
        // convert to utf-8		
		byte[] utf8 = jsonString.getBytes("UTF-8");
		jsonString = new String(utf8, "UTF-8");

	    this.jsonString = jsonString;
	}
	
	public String getJsonString() {
		return jsonString;		
	}
	
	@Override
	protected String getContentType() {
		return "application/json";
	}
}
