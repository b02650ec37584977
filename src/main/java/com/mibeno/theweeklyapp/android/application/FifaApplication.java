package com.mibeno.theweeklyapp.android.application;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import ch.ixvano.data.DefaultRequestContext;
import ch.ixvano.data.RequestContext;
import ch.ixvano.tools.GBMApplication;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.data.job.ExternalStorageManager;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;

import java.util.Arrays;
import java.util.Locale;

/**
 * This is the initial entry point for the application It initializes the job
 * master which is responsible of managing the entire job queue (Downloads &
 * parsing operations). Furthermore it gets a notification if the external
 * storage (SD card) is mounted/unmounted.
 * The handling of changes in the language settings are done here too.
 * 
 */
public class FifaApplication extends GBMApplication implements LanguageProvider {

    // @see LanguageProvider
    public String getIndexLocale() {
        String language = Locale.getDefault().getLanguage();
        if (Arrays.asList(VALID_LANGUAGES).contains(language)) {
            return language;
        }
        return VALID_LANGUAGES[0];
    }

    // The list of languages that are currently valid/supported by the App
    // index.json must exist in a folder with that name
    private static final String[] VALID_LANGUAGES = { "en", "de", "es", "fr", "pt" };

    public static boolean debugFakePdf = false;

    // Watches for SD card mount/unmount operations
    private ExternalStorageManager externalStorageManager;

    // Locale for language settings
    private Locale locale = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != locale) {
            populateConfigurationWithCurrentLocale(newConfig);
        }
    }

    /**
     * Method saves the user selected locale and language to preferences and
     * updates the locale and configuration with that preference.Once changed
     * app configuration it should reload Analytics
     * 
     */
    public void userChangeLocaleLanguage(String language) {
        setPreferencesLanguage(language);
        updateLocaleAndConfigurationWithLanguage(language);
        FifaAnalytics.init(this);
    }

    /**
     * Set the users locale language into preferences with key
     * "pref_locale".
     * 
     * @param language
     *            The user selected language
     */
    private void setPreferencesLanguage(String language) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("pref_locale", language).commit();
    }

    /**
     * Get the user selected language from preferences
     * 
     * @return stored locale language in preferences, or an empty string if it
     *         does not exist in preferences.
     */
    private String getPreferencesLanguage() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        return settings.getString("pref_locale", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RequestContext rc = new DefaultRequestContext(getApplicationContext());
        rc.setDebug(true);
        JobMaster.createInstance(rc);
        JobMaster.getInstance().setLanguageProvider(this);
        this.externalStorageManager = new ExternalStorageManager();
        this.externalStorageManager.addListener(JobMaster.getInstance());
        this.externalStorageManager.startWatchingExternalStorage(this);
        // Set language in application start with stored language from
        // preferences.
        updateLocaleAndConfigurationWithLanguage(getPreferencesLanguage());
        FifaAnalytics.init(this);
    }

    /**
     * Method updates locale and configuration with given language, if language
     * is empty or it is locale default then nothing changes in app
     * configuration.
     * 
     */
    private void updateLocaleAndConfigurationWithLanguage(String lang) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        if ((!"".equals(lang)) && (!config.locale.getLanguage().equals(lang))) {
            locale = new Locale(lang);
            populateConfigurationWithCurrentLocale(config);
        }
    }

    /**
     * If the locale has changed then it updates the new locale and
     * configuration.
     * 
     */
    private void populateConfigurationWithCurrentLocale(Configuration config) {
        if (!Locale.getDefault().equals(locale)) {
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
