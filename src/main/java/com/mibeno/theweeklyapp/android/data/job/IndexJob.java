package com.mibeno.theweeklyapp.android.data.job;

import android.util.Log;

import ch.ixvano.data.RequestContext;

import com.mibeno.theweeklyapp.android.application.Constants;
import com.mibeno.theweeklyapp.android.data.URLService;
import com.mibeno.theweeklyapp.android.model.Index;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the Index Job that deals with the model Index.java which represents the downloaded Index file (JSON). 
 *
 */
public class IndexJob extends JobBase {

    // The index, inner model
    private Index index;

    // The language of the index
    private String language;

    /**
     * Constructor.
     * 
     * @param requestContext The context of the current request
     * @param index The Index, representing the JSON index file of the server
     * @param delegate Listener for progress change, error,...
     * @param language The current device's language
     */
    public IndexJob(RequestContext requestContext, Index index, JobListener delegate, String language) {
        super(requestContext, delegate);
        this.index = index;
        this.language = language;
    }

    /* (non-Javadoc)
     * @see com.mibeno.theweeklyapp.android.data.job.JobBase#run()
     */
    @Override
    public JobResult run() {
        int missingThumbs;
        resetProgress();
        notifyWillDownload(INDICATIVE_SIZE_JSON);
        downloadIndexUpdate();
        index.populateChildrenIds();
        missingThumbs = countMissingThumbs();
        notifyWillDownloadThumbs(missingThumbs);
        downloadIndexThumbs();
        notifyChange();
        return JobResult.SUCCESS;
    }

    /**
     * Iterates over the entries and download their thumbnails
     */
    private void downloadIndexThumbs() {
        for (IndexEntry entry : index.getEntries()) {
            if (!entry.isThumbDownloaded()) {
                try {
                    downloadFile(entry.getThumbPath(), entry.getThumbURL(), false);
                    entry.setThumbDownloaded();
                    notifyChange();
                } catch (Exception e) {
                    notifyError(e);
                }
                notifyDownloadedThumbs(1);
            }
        }
    }

    /**
     * Count the number of missing thumbnails.
     * 
     * @return the number of thumbnails not yet downloaded
     */
    private int countMissingThumbs() {
        int missingThumbs = 0;
        for (IndexEntry entry : index.getEntries()) {
            entry.checkThumbStateIfNecessary(false);
            if (!entry.isThumbDownloaded()) {
                missingThumbs++;
            }
        }
        return missingThumbs;
    }

    /**
     * Download the new JSON index file corresponding to the current language.
     * Regarding the other operations it parses the file and
     * puts the result into the Java data model index.
     * Thereby it filters the invalid entries and add the missing ones
     */
    private void downloadIndexUpdate() {
        byte[] bytes;
        String url = URLService.getURLForStaticFile(requestContext.getContext(),
                language + "/" + Constants.INDEX_FILE);
        try {
            Request request = createRequest(url);
            bytes = request.downloadBytes();
            try {
                List<IndexEntry> entries = parseEntryList(Index.getListType(), bytes);
                ArrayList<IndexEntry> filteredEntries = new ArrayList<IndexEntry>(entries.size());
                for (IndexEntry indexEntry : entries) {
                    if (indexEntry.isValid()) {
                        indexEntry.setLanguage(language);
                        filteredEntries.add(indexEntry);
                    } else {
                        Log.w("IndexJob", "Removing invalid entry");
                    }
                }
                Log.v("Job", "Received " + filteredEntries.size() + " / " + entries.size());
                index.addUnknownEntriesAndSort(filteredEntries, false);
            } catch (JsonParseException e1) {
                debugPrintBytesOnParseException(bytes, e1);
                throw e1;
            }
            notifyChange();
        } catch (Exception e) {
            notifyError(e);
        }
        notifyDownloaded(INDICATIVE_SIZE_JSON);
    }

    /**
     * Parse the downloaded JSON file
     * 
     * @param type The list type of the entries to parse to
     * @param bytes Data available for the serialization 
     * @return A list of parsed entries
     * @throws UnsupportedEncodingException
     */
    private List<IndexEntry> parseEntryList(Type type, byte[] bytes)
            throws UnsupportedEncodingException {
        String resultString = new String(bytes, "UTF-8");
        List<IndexEntry> result = new Gson().fromJson(resultString, type);
        return result;
    }

    @Override
    protected ModelObject getTargetObject() {
        return index;
    }
}
