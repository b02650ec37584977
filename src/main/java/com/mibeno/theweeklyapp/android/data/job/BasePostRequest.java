/*
 * Turns a Request into an HTTP POST: prepareHttpRequest builds the HttpPost, asks the subclass for
 * the body entity and the content type, and attaches both, so a subclass supplies only those two
 * pieces.
 */
package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class BasePostRequest extends Request {
    
    public BasePostRequest(String url, HttpClient httpClient, RequestContext requestContext) {
        super(url, httpClient, requestContext);
    }

    @Override
    protected HttpUriRequest prepareHttpRequest(String url) throws UnsupportedEncodingException {
        HttpPost httpRequest = new HttpPost(url);
        // The request itself is handed to createFormEntity, so a subclass can read or adjust it
        // while building the body, before the content-type header is added.
        HttpEntity formEntity = createFormEntity(httpRequest);
        httpRequest.setEntity(formEntity);
        httpRequest.addHeader("content-type", getContentType());
        return httpRequest;
    }
    
    protected abstract HttpEntity createFormEntity(HttpUriRequest httpRequest) throws UnsupportedEncodingException;

    protected abstract String getContentType();
    
}
