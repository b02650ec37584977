/*
 * Stand-in for the Adobe Mobile library's configuration (com.adobe.mobile.Config), which no registry here serves:
 * there is no service to configure; Analytics logs its calls when debug logging is on.
 */
package com.adobe.mobile;

import android.content.Context;

public final class Config {
    static boolean debugLogging;

    private Config() {
    }

    public static void setContext(Context context) {
    }

    public static void setDebugLogging(Boolean debugLogging) {
        Config.debugLogging = debugLogging;
    }

    public static void setUserIdentifier(String identifier) {
    }
}
