/*
 * Whenever the parent sets up its default GET parameters, this context runs that setup first and
 * then switches debug mode on.
 */
package com.mibeno.theweeklyapp.android.data;

import android.content.Context;

import ch.ixvano.data.DefaultRequestContext;

public class FifaRequestContext extends DefaultRequestContext {
    public FifaRequestContext(Context context) {
        super(context);
    }
    
    protected void initDefaultGetParams() {
        super.initDefaultGetParams();
        setDebug(true);
    }
}
