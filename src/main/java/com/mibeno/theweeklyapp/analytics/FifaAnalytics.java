/*
 * Static facade that turns app events into Adobe Mobile analytics hits. Screen views go through
 * trackState, which adds the current language and hands the state name and data to a shared
 * debouncer; the debouncer's callback calls Analytics.trackState. Actions go straight to
 * Analytics.trackAction, and downloads use a timed action under the single name download.
 * currentLanguage and the debouncer are static state set by init, which must run before any screen
 * is tracked, since trackStateDebounced calls the debouncer without a null check.
 */
package com.mibeno.theweeklyapp.analytics;

import android.util.Log;

import ch.ixvano.tools.Debouncer;
import ch.ixvano.tools.Tools;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.mibeno.theweeklyapp.android.application.FifaApplication;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Page;

import java.util.HashMap;
import java.util.Map;

public class FifaAnalytics
{
    private static final int STATE_DEBOUNCE_INTERVAL = 2000;
    /**
     * Created once by initStateDebouncer and shared by every screen-tracking call;
     * STATE_DEBOUNCE_INTERVAL is passed to it as the interval.
     */
    private static Debouncer<String, Map<String, Object>> stateDebouncer;

    /**
     * Language last seen by init; it is the languageFrom value of a switch and the language entry
     * on every state hit.
     */
    private static String currentLanguage;

    /**
     * Initialize analytics. Tracks a language switch if the index locale of the application differs from the one
     * known from a previous call.
     */
    public static void init(FifaApplication application)
    {
        // Runs first so the debouncer exists before any state can be tracked; the null check
        // inside keeps repeated init calls on the same instance.
        initStateDebouncer();

        /*
         * Setup Adobe analytics.
         */
        Config.setContext(application);
        Config.setDebugLogging(Tools.isDebugBuild(application));
        Config.setUserIdentifier(Tools.getDeviceID(application));

        String newLanguage = application.getIndexLocale();
        // On the first init currentLanguage is null, so no switch is tracked; later, a change from
        // en to de tracks one. A null new language after a non-null one also counts as a change.
        if (currentLanguage != null && !currentLanguage.equals(newLanguage))
        {
            // Must run before currentLanguage is overwritten, because the switch data reads it as
            // languageFrom.
            trackLanguageSwitch(newLanguage);
        }

        currentLanguage = newLanguage;
    }

    public static void trackLanguageSwitch(String newLanguage)
    {
        Map<String, Object> data = createDataForLanguageSwitch(newLanguage);

        trackAction(ActionKey.SWITCH_LANGUAGE, data);
    }

    public static void trackHome()
    {
        trackState(StateKey.HOME);
    }

    public static void trackAbout()
    {
        trackState(StateKey.MENU_ABOUT);
    }

    public static void trackContact()
    {
        trackState(StateKey.MENU_CONTACT);
    }

    public static void trackSettings()
    {
        trackState(StateKey.MENU_SETTINGS);
    }

    public static void trackFavorites()
    {
        trackState(StateKey.MENU_FAVORITES);
    }

    public static void trackHelp()
    {
        trackState(StateKey.MENU_HELP);
    }

    public static void trackPDFPage(IndexEntry indexEntry, Page page)
    {
        Map<String, Object> data = createDataForIssueAndPage(indexEntry, page);

        trackState(StateKey.PDF, data);
    }

    public static void trackArticle(IndexEntry indexEntry, Article article)
    {
        Map<String, Object> data = createDataForIssueAndArticle(indexEntry, article);

        trackState(StateKey.ARTICLE, data);
    }

    public static void trackGallery(IndexEntry indexEntry, Article article, int mediaIndex)
    {
        Map<String, Object> data = createDataForGallery(indexEntry, article, mediaIndex);

        trackState(StateKey.GALLERY, data);
    }

    public static void trackDownloadStart(IndexEntry issueEntry)
    {
        // The issue data is built first and is only used by the new timed action started below.
        HashMap<String, Object> data = createForIssue(issueEntry);

        /*
         * Stop a still running download action by tracking it as paused.
         */
        if (checkIfDownloadIsPending())
        {
            // A download timed action is still open, so it is closed with state paused before the
            // new one starts under the same name.
            trackDownloadEnd(DownloadStateKey.PAUSED);
        }

        trackTimedActionStart(ActionKey.DOWNLOAD, data);
    }

    public static void trackDownloadEnd(final DownloadStateKey state)
    {
        trackTimedActionStop(ActionKey.DOWNLOAD, new Analytics.TimedActionBlock<Boolean>()
        {
            @Override
            public Boolean call(long inAppDuration, long totalDuration, Map<String, Object> data)
            {
                // Adds the end state to the data map the SDK holds for this timed action;
                // returning true lets the end hit be sent.
                data.put(DataKey.DOWNLOAD_STATE.toString(), state.toString());
                Log.d("FifaAnalytics", "track download end: " + data);
                return true;
            }
        });
    }

    private static Map<String, Object> createDataForLanguageSwitch(String newLanguage)
    {
        Map<String, Object> data = new HashMap<String, Object>();

        // Reads the static field, so this is only correct while it still holds the old language.
        data.put(DataKey.LANGUAGE_FROM.toString(), currentLanguage);
        data.put(DataKey.LANGUAGE_TO.toString(), newLanguage);

        return data;
    }

    private static void trackAction(ActionKey key, Map<String, Object> data)
    {
        Log.d("FifaAnalytics", "track Action: " + key + ", data: " + data.toString());

        Analytics.trackAction(key.toString(), data);
    }

    private static void trackState(StateKey state)
    {
        // The two-argument overload replaces null with a fresh map, so screens without context
        // data still carry the language.
        trackState(state, null);
    }

    private static boolean checkIfDownloadIsPending()
    {
        // Asks the SDK whether a download timed action started earlier is still open.
        return Analytics.trackingTimedActionExists(ActionKey.DOWNLOAD.toString());
    }

    private static void trackTimedActionStop(ActionKey key, Analytics.TimedActionBlock<Boolean> logic)
    {
        Analytics.trackTimedActionEnd(key.toString(), logic);
    }

    private static void trackTimedActionStart(ActionKey key, HashMap<String, Object> data)
    {
        Analytics.trackTimedActionStart(key.toString(), data);
    }

    private static void trackState(StateKey key, Map<String, Object> data)
    {
        if (data == null)
        {
            data = new HashMap<String, Object>();
        }

        // Mutates the caller's map, adding the language to whatever issue, page or article data
        // was built.
        data.put(DataKey.LANGUAGE.toString(), currentLanguage);

        trackStateDebounced(key, data);
    }

    private static void trackStateDebounced(StateKey key, Map<String, Object> data)
    {
        // The state path is the debounce key; the callback later forwards it with this map to
        // Analytics.trackState.
        stateDebouncer.call(key.toString(), data);
    }

    private static void initStateDebouncer()
    {
        if (stateDebouncer == null)
        {
            stateDebouncer = new Debouncer<String, Map<String, Object>>(
                    new Debouncer.Callback<String, Map<String, Object>>()
                    {

                        @Override
                        public void call(String state, Map<String, Object> params)
                        {
                            Analytics.trackState(state, params);
                        }

                    }, STATE_DEBOUNCE_INTERVAL);
        }
    }

    private static Map<String, Object> createDataForIssueAndPage(IndexEntry indexEntry, Page page)
    {
        HashMap<String, Object> data = createForIssue(indexEntry);

        // A PDF page hit carries issueName plus pageNumber, the sent key of ISSUE_PAGE.
        data.put(DataKey.ISSUE_PAGE.toString(), page.getNumber());

        return data;
    }

    private static HashMap<String, Object> createForIssue(IndexEntry indexEntry)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put(DataKey.ISSUE_NAME.toString(), indexEntry.getName());
        return data;
    }

    private static Map<String, Object> createDataForIssueAndArticle(IndexEntry indexEntry, Article article)
    {
        HashMap<String, Object> data = createForIssue(indexEntry);

        data.put(DataKey.ARTICLE_TITLE.toString(), article.getTitle());

        return data;
    }

    private static Map<String, Object> createDataForGallery(IndexEntry indexEntry, Article article, int mediaIndex)
    {
        // Chains the builders, so a gallery hit carries issueName, articleTitle and imageIndex.
        Map<String, Object> data = createDataForIssueAndArticle(indexEntry, article);

        data.put(DataKey.GALLERY_INDEX.toString(), mediaIndex);

        return data;
    }
}
