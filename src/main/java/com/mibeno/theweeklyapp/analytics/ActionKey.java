/*
 * Enumerates analytics action names; toString returns the key string passed to
 * Analytics.trackAction and to the timed-action calls.
 */
package com.mibeno.theweeklyapp.analytics;

public enum ActionKey
{
    SWITCH_LANGUAGE("switchLanguage"), DOWNLOAD("download");

    private final String key;

    ActionKey(String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
