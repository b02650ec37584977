/*
 * Builds a multipart/form-data POST from the base class's string parameters plus any files added
 * by key. The form entity reports transferred bytes to a listener. When the request has been
 * cancelled, the listener aborts the HTTP request, so the upload stops early. Files are taken out
 * of the map as they are added to the entity, while the string parameters stay in place.
 */
package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.TransferListener;
import ch.ixvano.data.http.CustomMultiPartEntity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartPostRequest extends BaseParamPostRequest {	
	protected Map<String, ContentBody> postFiles = new HashMap<String, ContentBody>();
	
	public MultipartPostRequest(String url, HttpClient httpClient, RequestContext requestContext) {
		super(url, httpClient, requestContext);		
	}

	/**
	 * Adding a second file with the same key replaces the first one.
	 */
	public void addPostFile(String key, ContentBody value) {
		this.postFiles.put(key, value);
	}
	
    /**
     * String parameters are added first, encoded with the request's charset, and then the files
     * are added. The files are removed while iterating, so a second call builds an entity with
     * only the string parameters.
     */
    protected MultipartEntity createMultipartFormDataEntity(TransferListener transferListener) throws UnsupportedEncodingException {
    	CustomMultiPartEntity formEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, transferListener);
		for (NameValuePair param : this.postStringParams) {
			formEntity.addPart(param.getName(), new StringBody(param.getValue(), this.getCharset()));
		}
		
		Iterator<Map.Entry<String, ContentBody>> it = this.postFiles.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, ContentBody> pair = it.next();
	        formEntity.addPart(pair.getKey(), pair.getValue());
	        it.remove(); // each file is only sent once
	    }
		
		return formEntity;
    }
    
	@Override
	protected HttpEntity createFormEntity(final HttpUriRequest httpRequest) throws UnsupportedEncodingException {	
		MultipartEntity formEntity = createMultipartFormDataEntity(new TransferListener() {
			@Override
			public void transferred (long num) {
				if (MultipartPostRequest.this.isCancelled()) {
					// this may prevent some more reading from the stream
					httpRequest.abort();
				}
			}
		});
		return formEntity;
	}
	
	@Override
	protected String getContentType() {
		return "multipart/form-data";
	}
}
