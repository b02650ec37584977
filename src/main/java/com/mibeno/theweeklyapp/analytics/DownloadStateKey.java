/*
 * Values stored under the downloadState data key when the timed download action ends; toString
 * gives the string that is sent.
 */
package com.mibeno.theweeklyapp.analytics;

public enum DownloadStateKey
{
    COMPLETED("completed"), PAUSED("paused"), ABORTED("aborted");

    private final String key;

    DownloadStateKey(String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
