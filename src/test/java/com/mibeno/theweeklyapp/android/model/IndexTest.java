/*
 * Tests the issue index model against the JSON issue files in the test content folder: merging a
 * server index into a saved one, a save and load round trip, page and article lookups at the ends
 * of an issue, and change listeners that edit their own list. Entries are built from inline JSON
 * with Gson and issues are read from issues/<id>/issue.json, so each test starts from the same
 * data without network or cache. The tests share no state; each builds its own Index.
 */
package com.mibeno.theweeklyapp.android.model;

import com.google.gson.Gson;
import com.mibeno.theweeklyapp.android.AppTestBase;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The model rules the index screen, the reader and the download jobs rest on. */
public class IndexTest extends AppTestBase {

    /**
     * Builds the entry as Gson would from a server index, with a base URL under its id and
     * issue.json as the issue file.
     */
    private static IndexEntry entry(String id, long releaseDate, long modified) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"releaseDate\":" + releaseDate + ",\"modified\":" + modified
                + ",\"baseURL\":\"http://localhost:8089/static/issues/" + id + "/\",\"issueFile\":\"issue.json\"}",
                IndexEntry.class);
    }

    /**
     * Reads the issue from the content folder AppTestBase provides, as saved JSON.
     */
    private Issue issue(String id) throws IOException {
        return new Gson().fromJson(FileUtils.readFileToString(new File(content, "issues/" + id + "/issue.json"),
                StandardCharsets.UTF_8), Issue.class);
    }

    private static List<String> ids(Index index) {
        List<String> ids = new ArrayList<String>();
        for (IndexEntry e : index.getEntries()) {
            ids.add(e.getId());
        }
        return ids;
    }

    /**
     * 1421 was saved with modified 1400824800 and the server now sends 1400900000, so only it is
     * flagged for update. 1422 has the same modified time and is not flagged. The unknown 1423 is
     * added without a flag.
     */
    @Test
    public void serverIndexMergesIntoSavedOne() throws Exception {
        Index index = new Index();
        IndexEntry older = entry("1421", 1400824800, 1400824800);
        older.setIssue(issue("1421"));
        IndexEntry newer = entry("1422", 1401429600, 1401516000);
        newer.setIssue(issue("1422"));
        index.setEntries(Arrays.asList(older, newer));

        // the server has newer content for 1421, the same for 1422 and an unknown 1423
        index.addUnknownEntriesAndSort(Arrays.asList(entry("1421", 1400824800, 1400900000),
                entry("1422", 1401429600, 1401516000), entry("1423", 1402034400, 1402034400)), false);

        // Sorted newest release first: 1402034400 > 1401429600 > 1400824800.
        assertEquals(Arrays.asList("1423", "1422", "1421"), ids(index));
        // The saved object is kept, with its issue, rather than replaced by the server's entry.
        assertSame(older, index.getEntry("1421"));
        assertTrue(older.isUpdateAvailable());
        assertFalse(newer.isUpdateAvailable());
        assertFalse(index.getEntry("1423").isUpdateAvailable());
    }

    /**
     * The flags are set before saving, so the load must restore them from the files written to the
     * cache folder rather than from issue.json.
     */
    @Test
    public void saveThenLoadKeepsIssueFavouritesAndFlags() throws Exception {
        Index index = new Index();
        IndexEntry saved = entry("1421", 1400824800, 1400824800);
        saved.setIssue(issue("1421"));
        saved.getIssue().getArticle("102").setFavorite(true);
        saved.getIssue().getPage(2).setPdfDownloaded();
        saved.setThumbDownloaded();
        index.setEntries(Arrays.asList(saved));
        File dir = tmp.newFolder("cache");
        index.save(dir);

        Index loaded = new Index();
        loaded.load(dir);
        IndexEntry entry = loaded.getEntry("1421");
        Issue issue = entry.getIssue();
        assertEquals(4, issue.getPages().size());
        assertTrue(issue.getArticle("102").isFavorite());
        assertFalse(issue.getArticle("101").isFavorite());
        // The article's issue id is expected back after loading.
        assertEquals("1421", issue.getArticle("102").getIssueId());
        assertTrue(issue.getPage(2).isPdfDownloaded());
        assertFalse(issue.getPage(1).isPdfDownloaded());
        assertTrue(entry.isThumbDownloaded());
        // The PDF path is relative, built from the issue id and the page number.
        assertEquals("issues/1421/pages/2.pdf", issue.getPage(2).getPdfFilePath());
    }

    /**
     * Page numbers start at 1, so both page 0 and the page after the last give null, as does an
     * unknown article id. The next and previous article lookups give null past either end.
     */
    @Test
    public void pageAndArticleLookupsAtTheEnds() throws Exception {
        Issue issue = issue("1421");
        assertNull(issue.getPage(0));
        assertEquals(1, issue.getPage(1).getNumber());
        assertEquals(4, issue.getPage(issue.getLastPageNumber()).getNumber());
        assertNull(issue.getPage(issue.getLastPageNumber() + 1));

        assertEquals("102", issue.getArticle("102").getId());
        assertEquals("101", issue.getArticleForId("101").getId());
        assertNull(issue.getArticle("999"));
        assertEquals("102", issue.getNextArticleAfter("101").getId());
        assertNull(issue.getNextArticleAfter("102"));
        assertEquals("101", issue.getPreviousArticleBefore("102").getId());
        assertNull(issue.getPreviousArticleBefore("101"));
    }

    /**
     * Each call appends the listener's name to the shared list, so the order of the calls can be
     * checked.
     */
    private static ModelObject.ChangeListener recorder(final List<String> told, final String name) {
        return new ModelObject.ChangeListener() {
            @Override
            public void onModelChange(ModelObject object) {
                told.add(name);
            }
        };
    }

    /**
     * leaving is added twice but heard once, so a duplicate add is expected to be ignored. In the
     * first notification leaving removes itself and adds added, yet only leaving and other are
     * heard. This means the notification is expected to run over the listeners present when it
     * began. The second notification then reaches other and added.
     */
    @Test
    public void listenersChangeThemselvesDuringNotification() {
        Page page = new Page(1);
        final List<String> told = new ArrayList<String>();
        final ModelObject.ChangeListener added = recorder(told, "added");
        ModelObject.ChangeListener other = recorder(told, "other");
        ModelObject.ChangeListener leaving = new ModelObject.ChangeListener() {
            @Override
            public void onModelChange(ModelObject object) {
                told.add("leaving");
                object.removeChangeListener(this);
                object.addChangeListener(added);
            }
        };
        page.addChangeListener(leaving);
        page.addChangeListener(leaving);
        page.addChangeListener(other);
        page.notifyChange();
        page.notifyChange();
        assertEquals(Arrays.asList("leaving", "other", "other", "added"), told);
    }
}
