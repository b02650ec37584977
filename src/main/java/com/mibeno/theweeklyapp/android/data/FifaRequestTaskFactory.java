/*
 * Request task factory that overrides createRequestContext to supply a FifaRequestContext built
 * from the stored context; the static get method builds a new factory on every call, and nothing
 * is cached.
 */
package com.mibeno.theweeklyapp.android.data;

import android.content.Context;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.tasks.DefaultRequestTaskFactory;

public class FifaRequestTaskFactory extends DefaultRequestTaskFactory {

    public static FifaRequestTaskFactory get(Context context) {
        FifaRequestTaskFactory requestFactory = new FifaRequestTaskFactory(context);
        return requestFactory;
    }
    
    protected FifaRequestTaskFactory(Context context) {
        super(context);
    }

    protected RequestContext createRequestContext() {
        return new FifaRequestContext(context);
    }
    
}
