/*
 * Sends a Contact as a JSON POST to the feedback path of the HTTPS API and reports the outcome.
 * run builds the URL, gets a JsonPostRequest from createRequest with the Contact serialised by
 * Gson, sends it, and maps the result to SUCCESS or FAILED; any exception is passed to the
 * listener through notifyError before returning FAILED.
 */
package com.mibeno.theweeklyapp.android.data.job;

import ch.ixvano.data.RequestContext;

import com.mibeno.theweeklyapp.android.application.Constants;
import com.mibeno.theweeklyapp.android.data.URLService;
import com.mibeno.theweeklyapp.android.model.Contact;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class ContactJob extends JobBase {

    Contact contact;
    
    public ContactJob(RequestContext requestContext, Contact contact, JobListener delegate) {
        super(requestContext, delegate);
        this.contact = contact;
    }

    @Override
    public JobResult run() {
        String url = getURL();
        Request request = createRequest(url);
        JobResult result;
        try {
            request.downloadBytes();
            int statusCode = request.getHttpStatusCode();
            // Only status 200 counts as success; other codes such as 201 or 204 give FAILED, and
            // the response body is not used.
            if (statusCode == 200) {
                result = JobResult.SUCCESS;
            } else {
                result = JobResult.FAILED;
            }
        } catch (Exception e) {
       
            notifyError(e);
            result = JobResult.FAILED;
        }
        return result;
    }

    private String getURL() {
        return URLService.getURLForHttpsApi(requestContext.getContext(),Constants.FEEDBACK_URL_PATH );
    }

    @Override
    protected Request createRequest(String url) {
        // The shared HTTP client has to exist before it is passed to the request.
        instantiateHttpClientIfNecessary();
        JsonPostRequest request = new JsonPostRequest(url, httpClient, requestContext);
        String jsonString = new Gson().toJson(contact);
        try {
            request.setJsonString(jsonString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    protected ModelObject getTargetObject() {
        // This job updates no model object, so there is none to report.
        return null;
    }
    
}
