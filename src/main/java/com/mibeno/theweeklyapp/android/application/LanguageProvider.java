package com.mibeno.theweeklyapp.android.application;

public interface LanguageProvider {

    /**
     * Returns the current language to be used for the index.json. The language
     * depends to the current locale e.g. a locale, which uses german then will
     * return "de" to be used to download the index file of that language
     * 
     * @return The language used for the current locale
     */
    public String getIndexLocale();
}
