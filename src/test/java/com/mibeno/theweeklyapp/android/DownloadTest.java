/*
 * Drives the issue index screen under Robolectric and checks downloads from tap to cache: a tap on
 * a cell starts a job, the cell's EntryInformationView state and progress follow it, the reader
 * activity is started for the issue, and the files land in the app's cache. Each test first calls
 * launch(), which keeps the controller and grid in fields that info, assertOpens and cached read
 * afterwards. A running job is made visible in three ways: the server is slowed with
 * setDelayMillis, downloadHits collects the analytics hits, and the JobMaster singleton's
 * registered jobs are checked. The states asserted on cell 0 are 1 before any download, 3 while
 * busy, 0 afterwards, 2 after a pause and 4 once the served issue has changed.
 */
package com.mibeno.theweeklyapp.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.adobe.mobile.Analytics;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mibeno.theweeklyapp.android.activities.PDFIndexActivity;
import com.mibeno.theweeklyapp.android.activities.PDFViewerActivity;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.views.EntryInformationView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The index screen's download jobs: download, pause and resume, update, trash mode. Cell 0 is issue 1422. */
public class DownloadTest extends AppTestBase {
    /**
     * Set by launch(), so every helper that touches the screen needs launch() to have run first.
     */
    private ActivityController<PDFIndexActivity> launch;
    private GridView grid;

    /**
     * Builds and sets up the activity, then waits until the grid shows both index cells and the
     * index job has ended, so later taps hit loaded cells and not an empty grid.
     */
    private void launch() throws Exception {
        launch = Robolectric.buildActivity(PDFIndexActivity.class).setup();
        // The pull-to-refresh container wraps the GridView that holds the cells, so cells are read
        // from its refreshable view.
        grid = ((PullToRefreshGridView) launch.get().findViewById(R.id.pdfPreviewContainer)).getRefreshableView();
        idleUntil(() -> grid.getChildCount() == 2 && JobMaster.getInstance().getIndexJob() == null);
    }

    /**
     * getChildAt returns null for a position that has no laid-out child, so a cell index past the
     * shown cells throws here.
     */
    private EntryInformationView info(int position) {
        return (EntryInformationView) grid.getChildAt(position).findViewById(R.id.issue_preview_info);
    }

    /**
     * Reads the entry from the JobMaster singleton's index at call time, so each call sees the
     * index as it is then.
     */
    private static IndexEntry entry(String id) {
        return JobMaster.getInstance().getIndex().getEntry(id);
    }

    /** Waits until the screen has opened the issue in the reader. */
    private void assertOpens(String id) throws Exception {
        final Activity activity = launch.get();
        // peekNextStartedActivity only looks; getNextStartedActivity then takes the intent off the
        // queue, so a later assertOpens waits for a new start and does not see the old one.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("issueID"));
    }

    /**
     * Prefers the external cache dir when the file exists there and otherwise returns the internal
     * cache path. If neither exists, the internal path comes back, so exists() and isFile() on it
     * report false.
     */
    private static File cached(String path) {
        Context app = RuntimeEnvironment.getApplication();
        File external = new File(app.getExternalCacheDir(), path);
        return external.exists() ? external : new File(app.getCacheDir(), path);
    }

    /**
     * Formats each "download" hit as "type issueName downloadState". A hit without a state prints
     * null, as in the first expected entry in download().
     */
    private static List<String> downloadHits() {
        List<String> hits = new ArrayList<String>();
        for (Analytics.Hit hit : Analytics.getHits()) {
            if (hit.name.equals("download")) {
                hits.add(hit.type + " " + hit.data.get("issueName") + " " + hit.data.get("downloadState"));
            }
        }
        return hits;
    }

    @Test
    public void download() throws Exception {
        launch();
        // The 200 ms delay keeps the job running long enough for the busy state and a nonzero
        // progress to be seen.
        server.setDelayMillis(200);
        assertEquals(1, info(0).getState());

        info(0).performClick();
        // the ring shows the job's progress while the cell is busy
        idleUntil(() -> info(0).getState() == 3 && (Long) ReflectionHelpers.getField(info(0), "progress") > 0);
        assertOpens("1422");
        // Two hits are expected by the end: the timed start and the timed end of the one download.
        idleUntil(() -> info(0).getState() == 0 && downloadHits().size() == 2);

        // the page's file in the model is the one the job wrote
        File page = entry("1422").getIssue().getPage(1).getPdfFile();
        // Compares File objects, so the model's page must point at this exact cache location. The
        // next assertion then checks the bytes against the source under content.
        assertEquals(cached("issues/1422/pages/1.pdf"), page);
        assertArrayEquals(FileUtils.readFileToByteArray(new File(content, "issues/1422/pages/1.pdf")),
                FileUtils.readFileToByteArray(page));
        // Besides page 1, the job must also have written the style sheet, page 4's PDF and image,
        // and an article image.
        for (String path : new String[] {"style.css", "pages/4.pdf", "pages/4.png", "media/a202-1.png"}) {
            assertTrue(path, cached("issues/1422/" + path).isFile());
        }
        assertEquals(Arrays.asList("timedActionStart Issue 22/2014 null", "timedActionEnd Issue 22/2014 completed"),
                downloadHits());
    }

    @Test
    public void aFileTheServerDoesNotHaveIsNotSaved() throws Exception {
        // Deleting page 4 from the served content before launch makes that one request fail while
        // the others succeed.
        new File(content, "issues/1422/pages/4.pdf").delete();
        launch();
        info(0).performClick();
        // Waits until the job is no longer registered, meaning it has ended.
        idleUntil(() -> JobMaster.getInstance().getIssueJob(entry("1422")) == null);
        assertTrue(cached("issues/1422/pages/3.pdf").isFile());
        assertFalse(cached("issues/1422/pages/4.pdf").exists());
        // One missing file leaves the entry not fully downloaded, even though the other pages were
        // saved.
        assertFalse(entry("1422").isFullyDownloaded());
    }

    @Test
    public void pauseAndResume() throws Exception {
        launch();
        server.setDelayMillis(200);
        info(0).performClick();
        // The pause tap comes only after partial content progress passes 10000, so the pause hits
        // a job that has already written data.
        idleUntil(() -> entry("1422").getPartialContentProgress() > 10000);

        info(0).performClick();
        // one message at a time: the paused job's late end stays queued until the second tap
        for (int i = 0; info(0).getState() != 2; i++) {
            // Fails after 100 tasks without reaching state 2, so the loop cannot spin forever.
            assertTrue(i < 100);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        info(0).performClick();
        // The resume tap sets state 3 at once, before any looper task runs.
        assertEquals(3, info(0).getState());
        // the paused job ends while the resumed one runs: the cell stays busy until the issue opens
        idleUntil(() -> {
            // Checked on every poll: the cell must not fall back to state 2 while both jobs
            // finish.
            assertNotEquals(2, info(0).getState());
            return shadowOf(launch.get()).peekNextStartedActivity() != null;
        });
        assertOpens("1422");
        // Four hits in all: a start, the paused end, a second start and the completed end. Indexes
        // 1 and 3 are the two ends.
        idleUntil(() -> downloadHits().size() == 4);
        assertEquals("timedActionEnd Issue 22/2014 paused", downloadHits().get(1));
        assertEquals("timedActionEnd Issue 22/2014 completed", downloadHits().get(3));
    }

    @Test
    public void update() throws Exception {
        launch();
        info(0).performClick();
        assertOpens("1422");
        // Waits for the first download to be completely over before the served files change.
        idleUntil(() -> JobMaster.getInstance().getIssueJob(entry("1422")) == null && info(0).getState() == 0);
        // The same modified value is raised in both the index and the issue file.
        for (String path : new String[] {"en/index.json", "issues/1422/issue.json"}) {
            File file = new File(content, path);
            FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, "UTF-8")
                    .replace("\"modified\": 1401516000", "\"modified\": 1401602400"), "UTF-8");
        }
        // coming back to the screen updates the index
        launch.pause().stop().restart().resume();
        // State 4 appears on the cell once the changed index has been loaded.
        idleUntil(() -> info(0).getState() == 4);

        info(0).performClick();
        // The negative button opens the issue as it is. On the second tap, the positive button
        // opens it and the issue is fetched again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertOpens("1422");

        info(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens("1422");
        idleUntil(() -> info(0).getState() == 0);
        // Counts requests for page 1. There are two: one from the first download and one from the
        // accepted update, so the declined update added none.
        int loads = 0;
        for (String request : server.getRequests()) {
            loads += request.startsWith("GET /static/issues/1422/pages/1.pdf") ? 1 : 0;
        }
        assertEquals(2, loads);
    }

    @Test
    public void trashMode() throws Exception {
        launch();
        server.setDelayMillis(200);
        // a paused download leaves part of the issue
        info(0).performClick();
        idleUntil(() -> entry("1422").getPartialContentProgress() > 10000);
        // This second tap pauses the job.
        info(0).performClick();

        final View edit = launch.get().findViewById(R.id.btn_edit);
        // The edit button becomes visible only after the pause has been handled.
        idleUntil(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        // The grid drops to a single cell in edit mode. That cell is issue 1422, whose cache
        // folder the trash then removes.
        idleUntil(() -> grid.getChildCount() == 1);
        // The trash button stays disabled until a cell is selected.
        assertFalse(launch.get().findViewById(R.id.btn_trash).isEnabled());
        info(0).performClick();
        assertTrue(info(0).isSelected());
        assertTrue(launch.get().findViewById(R.id.btn_trash).isEnabled());

        launch.get().findViewById(R.id.btn_trash).performClick();
        // After trashing, the grid shows both cells again and cell 0 is back in state 1, as before
        // any download.
        idleUntil(() -> grid.getChildCount() == 2 && info(0).getState() == 1);
        assertFalse(cached("issues/1422").exists());
    }
}
