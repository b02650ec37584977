/*
 * Enumerates the keys of context data maps sent with analytics hits; toString gives the sent key,
 * which differs from the constant name for ISSUE_PAGE and GALLERY_INDEX.
 */
package com.mibeno.theweeklyapp.analytics;

public enum DataKey
{
    LANGUAGE("language"), LANGUAGE_FROM("languageFrom"), LANGUAGE_TO("languageTo"),

    ISSUE_NAME("issueName"),

    ARTICLE_TITLE("articleTitle"),

    ISSUE_PAGE("pageNumber"),

    GALLERY_INDEX("imageIndex"),

    DOWNLOAD_STATE("downloadState");

    private final String key;

    DataKey(String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
