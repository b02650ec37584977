/*
 * Stand-in for the Crashlytics crash reporting library (com.crashlytics.android), which no registry here serves:
 * there is no crash reporting service, so start only notes that it was called.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.d("Crashlytics", "start (stand-in, nothing is reported) for " + context.getPackageName());
    }
}
