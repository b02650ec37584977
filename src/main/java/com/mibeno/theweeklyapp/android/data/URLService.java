/*
 * Builds absolute URLs by joining a base URL from the string resources and a relative path with a
 * slash, and can strip the static-files base back off a URL.
 */
package com.mibeno.theweeklyapp.android.data;

import android.content.Context;

import com.mibeno.theweeklyapp.android.R;

public class URLService {

    public static String getURLForStaticFile(Context context, String path) {
        return context.getString(R.string.baseURLStaticFiles) + "/" + path;
    }

    public static String getURLForHttpsApi(Context context, String path) {
        return context.getString(R.string.baseURLHttps) + "/" + path;
    }

    /**
     * Preview images are served from the same static-files base as other static files.
     */
    public static String getURLForPDFPreviewImage(Context context, String path) {
        return context.getString(R.string.baseURLStaticFiles) + "/" + path;
    }

    public static String getURLPathForStaticFile(Context context, String urlPath) {
        // Removes every occurrence of the base, not only a leading one, and then at most one
        // trailing slash; for example, base + "/en/index.json/" becomes "/en/index.json".
        String s = urlPath.replace(context.getString(R.string.baseURLStaticFiles), "");
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

}
