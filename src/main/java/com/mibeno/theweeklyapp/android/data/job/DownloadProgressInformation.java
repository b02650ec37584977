/*
 * Exposes how much of a download is done against its total.
 */
package com.mibeno.theweeklyapp.android.data.job;

public interface DownloadProgressInformation {

    long getDownloadProgress();

    long getDownloadTotal();
    
}
