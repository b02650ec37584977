package com.mibeno.theweeklyapp.android.application;

/**
 * A container for constants used all around the application.
 * 
 */
public class Constants {

    /**
     * The name of the index file.
     */
    public final static String INDEX_FILE = "index.json";

    /**
     * The path of the feedback API on the server.
     */
    public static final String FEEDBACK_URL_PATH = "feedback";

    public static final long LOADING_INDICATOR_DELAY = 700;

}
