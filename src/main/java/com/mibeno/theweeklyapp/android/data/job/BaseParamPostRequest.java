/*
 * Abstract POST request that collects string form parameters as name-value pairs in insertion
 * order; subclasses decide how postStringParams is turned into the request body.
 */
package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseParamPostRequest extends BasePostRequest {
    protected List<NameValuePair> postStringParams = new LinkedList<NameValuePair>();
    
    public BaseParamPostRequest(String url, HttpClient httpClient, RequestContext requestContext) {
        super(url, httpClient, requestContext);
    }

    /**
     * Duplicate keys are not merged; each call appends a separate pair.
     */
    public void addPostStringParam(String key, String value) {
        postStringParams.add(new BasicNameValuePair(key, value));
    }

}
