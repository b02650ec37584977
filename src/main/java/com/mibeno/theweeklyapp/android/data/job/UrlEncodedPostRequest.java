/*
 * Posts its parameters as an application/x-www-form-urlencoded form body. The request execution,
 * the parameter list and the use of these two hooks come from the superclass.
 */
package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;

public class UrlEncodedPostRequest extends BaseParamPostRequest {
    public UrlEncodedPostRequest(String url, HttpClient httpClient, RequestContext requestContext) {
        super(url, httpClient, requestContext);
    }

    @Override
    protected HttpEntity createFormEntity(HttpUriRequest httpRequest) throws UnsupportedEncodingException {
        // Encodes the inherited postStringParams list with the charset name from
        // getCharsetAsString, which is "UTF-8" unless a class overrides it.
        HttpEntity formEntity = new UrlEncodedFormEntity(postStringParams, getCharsetAsString());

        return formEntity;
    }

    @Override
    protected String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
