package com.mibeno.theweeklyapp.android;

import android.content.Context;
import android.content.Intent;

import ch.ixvano.messaging.GbmGCMIntentService;

/** The app's push service as the messaging library's caller writes it (the GCM client looks for this name). */
public class GCMIntentService extends GbmGCMIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
    }

    @Override
    protected void onError(Context context, String errorId) {
    }
}
