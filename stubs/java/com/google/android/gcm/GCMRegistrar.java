/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry here serves: there is no push
 * service. register makes up a registration id, stores it and hands it to the app's GCMIntentService (the app
 * package + ".GCMIntentService", the name the library looks for); unregister clears it and tells the service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String senderId) {
        String regId = senderId + ":" + UUID.randomUUID();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        startIntentService(context, EXTRA_REGISTRATION_ID, regId);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).apply();
        startIntentService(context, EXTRA_UNREGISTERED, regId);
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static void startIntentService(Context context, String extra, String regId) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(extra, regId);
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
