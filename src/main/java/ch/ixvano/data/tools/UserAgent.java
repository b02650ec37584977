/*
 * Builds a user-agent string from the package name, the app version, the Android release, the SDK
 * level and the device name.
 */
package ch.ixvano.data.tools;

import android.content.Context;
import android.os.Build;

import ch.ixvano.tools.Tools;

public class UserAgent {
    public static String get(Context context) {
        String retval;
        
        String appName = context.getPackageName();
        String androidVersion = Build.VERSION.RELEASE;
        String androidSdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        String deviceName = getDeviceName();
        String appVersion = getAppVersion(context);
        
        // For example, package a.b at version 1.2 in a debug build on Android 4.4 with SDK 19
        // gives a.b/1.2-DEBUG;Android 4.4/19;<device name>.
        retval = appName;
        retval += "/" + appVersion;
        retval += ";Android " + androidVersion;
        retval += "/" + androidSdkVersion;
        retval += ";" + deviceName;
        
        return retval;
    }

    private static String getDeviceName() {
        return Tools.getDeviceName();
    }

    private static String getAppVersion(Context context) {
        String retval;

        retval = Tools.getAppVersion(context);
        
        // The suffix is added only for debug builds.
        if (Tools.isDebugBuild(context)) {
            retval += "-DEBUG";
        }
        
        return retval;
    }
}
