/*
 * Enumerates screen states tracked by FifaAnalytics; toString returns a path-like name such as
 * /menu/help, which becomes the state name passed to Analytics.trackState.
 */
package com.mibeno.theweeklyapp.analytics;

public enum StateKey
{
    HOME("/home"), PDF("/pdf"), ARTICLE("/article"), GALLERY("/gallery"),

    MENU_FAVORITES("/menu/favorites"), MENU_CONTACT("/menu/contact"), MENU_SETTINGS("/menu/settings"), MENU_HELP(
            "/menu/help"), MENU_ABOUT("/menu/about");

    private final String key;

    StateKey(String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
