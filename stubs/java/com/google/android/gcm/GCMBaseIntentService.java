/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry here serves: the base of the
 * app's push service. It hands the registration intents GCMRegistrar sends to onRegistered / onUnregistered /
 * onError, and any other intent (a push message) to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (!GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID)) {
            onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
        } else {
            onError(context, intent.getStringExtra("error"));
        }
    }
}
