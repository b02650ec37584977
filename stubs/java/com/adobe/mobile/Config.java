/*
 * Stand-in for the Adobe Mobile library's configuration (com.adobe.mobile.Config), which no registry here serves:
 * it keeps the settings; Analytics logs its calls when debug logging is on.
 */
package com.adobe.mobile;

import android.content.Context;

public final class Config {
    static Context context;
    static boolean debugLogging;
    static String userIdentifier;

    private Config() {
    }

    public static void setContext(Context context) {
        Config.context = context.getApplicationContext();
    }

    public static void setDebugLogging(Boolean debugLogging) {
        Config.debugLogging = debugLogging;
    }

    public static void setUserIdentifier(String identifier) {
        Config.userIdentifier = identifier;
    }
}
